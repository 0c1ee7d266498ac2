package org.melroza.bisb.odesolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.NoiseType;

/**
 * The solver as the model editor and the algorithms use it, on A -> B -> C by mass action in a
 * compartment of volume 2, R1 with a local k1 = 1 and R2 with a global k2 = 0.5, A(0) = 1. Then
 * A = a e^(-k1 t) and B = a k1 / (k2 - k1) (e^(-k1 t) - e^(-k2 t)).
 */
public class SolverTest {

	static String model(String r2Species) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<sbml xmlns=\"http://www.sbml.org/sbml/level2/version4\" level=\"2\" version=\"4\">\n"
				+ "<model id=\"abc\" name=\"Chain\"><listOfCompartments><compartment id=\"cell\" size=\"2\"/></listOfCompartments>\n"
				+ "<listOfSpecies>" + species("A", 1) + species("B", 0) + species("C", 0) + "</listOfSpecies>\n"
				+ "<listOfParameters><parameter id=\"k2\" value=\"0.5\"/></listOfParameters>\n<listOfReactions>\n"
				+ reaction("R1", "A", "B", "k1", "A", "<listOfParameters><parameter id=\"k1\" value=\"1\"/></listOfParameters>")
				+ reaction("R2", "B", "C", "k2", r2Species, "") + "</listOfReactions></model></sbml>\n";
	}

	static String species(String id, double c) {
		return "<species id=\"" + id + "\" compartment=\"cell\" initialConcentration=\"" + c + "\"/>";
	}

	static String reaction(String id, String from, String to, String k, String law, String locals) {
		return "<reaction id=\"" + id + "\" reversible=\"false\"><listOfReactants><speciesReference species=\"" + from
				+ "\"/></listOfReactants><listOfProducts><speciesReference species=\"" + to + "\"/></listOfProducts>\n"
				+ "<kineticLaw><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><times/><ci>cell</ci><ci>" + k
				+ "</ci><ci>" + law + "</ci></apply></math>" + locals + "</kineticLaw></reaction>\n";
	}

	static final String MODEL = model("B");

	static double a(double a0, double k1, double t) {
		return a0 * Math.exp(-k1 * t);
	}

	static double b(double a0, double k1, double k2, double t) {
		return a0 * k1 / (k2 - k1) * (Math.exp(-k1 * t) - Math.exp(-k2 * t));
	}

	static TimeCourse run(double to, int points, FactualChange... changes) throws Exception {
		ODETask task = new ODETask();
		task.setModelxml(MODEL);
		task.setTo(to);
		task.setPoints(points);
		task.setMonitor(new NullProgressMonitor());
		for (FactualChange c : changes)
			task.addChange(c);
		return task.call();
	}

	static FactualChange change(String name, double time, double value) {
		FactualChange c = new FactualChange();
		c.setName(name);
		c.setTime(time);
		c.setValue(value);
		return c;
	}

	@Test
	public void timeCourseFollowsTheAnalyticSolutionOnDecimalTimes() throws Exception {
		// 2.9 and not 3: k * 2.9 / 29 differs from the double of k / 10 for most k
		List<TimePoint> points = run(2.9, 29).getPoints();
		assertEquals(30, points.size());
		assertEquals(Arrays.asList("A", "B", "C", "cell", "k2", "R1:k1"), points.get(0).getNames());
		for (int k = 0; k <= 29; k++) {
			TimePoint p = points.get(k);
			// the time a dataset writes as k/10 in decimals, so that readouts and changes match with equals
			assertEquals(Double.valueOf(k / 10 + "." + k % 10), p.getTime());
			double t = p.getTime();
			assertEquals(a(1, 1, t), p.getValues().get(0), 1e-6);
			assertEquals(b(1, 1, 0.5, t), p.getValues().get(1), 1e-6);
			assertEquals(1 - a(1, 1, t) - b(1, 1, 0.5, t), p.getValues().get(2), 1e-6);
		}
	}

	@Test
	public void factualChangeSetsTheSpeciesAtItsTime() throws Exception {
		List<TimePoint> points = run(2.9, 29, change("A", 1.5, 2)).getPoints();
		assertEquals(a(1, 1, 1.4), points.get(14).getValues().get(0), 1e-6);
		assertEquals(2.0, points.get(15).getValues().get(0), 0);
		// from 1.5 on: A = 2 e^(-s), B = B(1.5) e^(-s/2) + 2 * 2 (e^(-s/2) - e^(-s)) with s = t - 1.5
		double s = 1.4, b15 = b(1, 1, 0.5, 1.5);
		assertEquals(a(2, 1, s), points.get(29).getValues().get(0), 1e-6);
		assertEquals(b15 * Math.exp(-s / 2) + b(2, 1, 0.5, s), points.get(29).getValues().get(1), 1e-6);
	}

	/** Log-density of N(m, sigma^2) at x, and of the log-normal around m at x. */
	static double logNormal(double m, double sigma, double x) {
		return -0.5 * Math.log(2 * Math.PI) - Math.log(sigma) - (x - m) * (x - m) / (2 * sigma * sigma);
	}

	static double logLogNormal(double m, double sigma, double x) {
		return logNormal(Math.log(m), sigma, Math.log(x)) - Math.log(x);
	}

	static Experiment experiment(NoiseType noise) {
		Dataset d = new Dataset();
		d.setNoise(noise);
		Experiment e = new Experiment();
		e.setDataset(d);
		return e;
	}

	/** One job of an algorithm on a pooled model: setTime first, then values and changes, then call. */
	static double job(ODEModel m, Experiment e, double sigma, String[] names, double[] values, FactualChange... changes)
			throws Exception {
		m.setTime(2.9, 29);
		m.setExperiment(e);
		for (int i = 0; i < names.length; i++)
			m.setValue(names[i], values[i]);
		for (FactualChange c : changes)
			m.addChange(c);
		m.setMonitor(new NullProgressMonitor());
		return m.call(sigma);
	}

	@Test
	public void pooledModelTakesEachJobsValuesAndChangesOnly() throws Exception {
		ODEModel m = new ODEModel(MODEL);
		double sigma = 0.01, best = logNormal(0, sigma, 0);
		// species, global parameter and local parameter by its scoped name
		Experiment e1 = experiment(NoiseType.NORMAL);
		for (double t : new double[] { 0.7, 2.9 }) {
			e1.addReadout(t, "A", a(3, 2, t));
			e1.addReadout(t, "B", b(3, 2, 0.25, t));
		}
		String[] names = { "A", "k2", "R1:k1" };
		assertEquals(4 * best, job(m, e1, sigma, names, new double[] { 3, 0.25, 2 }), 1e-3);
		// the next job starts from the model's own values; its change applies at 1.5
		Experiment e2 = experiment(NoiseType.NORMAL);
		e2.addReadout(2.9, "A", a(2, 1, 1.4));
		assertEquals(best, job(m, e2, sigma, new String[0], null, change("A", 1.5, 2)), 1e-3);
		// and the job after it runs without that change
		Experiment e3 = experiment(NoiseType.NORMAL);
		e3.addReadout(2.9, "A", a(1, 1, 2.9));
		assertEquals(best, job(m, e3, sigma, new String[0], null), 1e-3);
	}

	@Test
	public void logLikelihoodScoresReadoutsAtEqualTimesAndNames() {
		TimeCourse tc = new TimeCourse();
		for (double[] v : new double[][] { { 0.0, 1, 2 }, { 1.0, 0.5, 1 } }) {
			TimePoint p = new TimePoint(v[0]);
			p.setNames(Arrays.asList("A", "B"));
			p.getValues().add(v[1]);
			p.getValues().add(v[2]);
			tc.getPoints().add(p);
		}
		for (NoiseType noise : new NoiseType[] { NoiseType.NORMAL, NoiseType.LOGNORMAL }) {
			Experiment e = experiment(noise);
			e.addReadout(1.0, "A", 0.7); // added out of time order
			e.addReadout(0.0, "B", 2.5);
			e.addReadout(0.5, "A", 9.0); // no point at that time
			e.addReadout(1.0, "X", 9.0); // no such name
			double expected = noise == NoiseType.NORMAL ? logNormal(0.5, 0.2, 0.7) + logNormal(2, 0.2, 2.5)
					: logLogNormal(0.5, 0.2, 0.7) + logLogNormal(2, 0.2, 2.5);
			assertEquals(noise.toString(), expected, e.evaluateLogLikelihood(tc, 0.2), 1e-12);
		}
	}

	@Test
	public void modelQueriesAndParseErrors() throws Exception {
		NativeSolver s = new NativeSolver();
		long h = s.parseSBMLModel(MODEL);
		assertTrue(h != 0);
		assertEquals("Chain", s.getDocumentName(h));
		assertEquals(3, s.getNumberOfSpecies(h));
		assertEquals(2, s.getNumberOfParameters(h));
		assertTrue(s.speciesExists(h, "C") && !s.speciesExists(h, "R1:k1") && !s.speciesExists(h, "cell"));
		s.freeSBMLModel(h);
		String unknown = model("X"), broken = MODEL.substring(0, 300);
		assertEquals(0, s.parseSBMLModel(unknown));
		assertTrue(s.getErrors(unknown), s.getErrors(unknown).contains("unknown identifier 'X'"));
		assertEquals(0, s.parseSBMLModel(broken));
		assertTrue(s.getErrors(broken), s.getErrors(broken).contains("not well-formed"));
		s.clearErrors();
		ODETask task = new ODETask();
		task.setModelxml(broken);
		task.setMonitor(new NullProgressMonitor());
		assertNull(task.call());
		// no ODEModel from text that does not parse, nor from a model that the solver refuses
		String event = "<listOfEvents><event><trigger><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><gt/><ci>A</ci><cn>2</cn></apply>"
				+ "</math></trigger><listOfEventAssignments><eventAssignment variable=\"A\"><math xmlns=\"http://www.w3.org/1998/Math/MathML\">"
				+ "<cn>1</cn></math></eventAssignment></listOfEventAssignments></event></listOfEvents>";
		for (String text : new String[] { broken, MODEL.replace("</model>", event + "</model>") })
			try {
				new ODEModel(text);
				fail(text);
			} catch (IllegalArgumentException expected) {
			}
	}
}
