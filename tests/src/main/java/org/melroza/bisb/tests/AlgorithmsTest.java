package org.melroza.bisb.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;
import org.melroza.bisb.algorithms.Algorithm;
import org.melroza.bisb.algorithms.AlgorithmDescriptor;
import org.melroza.bisb.algorithms.AlgorithmParameter;
import org.melroza.bisb.algorithms.AlgorithmPlot;
import org.melroza.bisb.algorithms.ProgressListener;
import org.melroza.bisb.tasks.Parameter;
import org.melroza.bisb.tasks.Task;

/**
 * The three algorithms made, set up, run, stopped and resumed as the Task and Results pages do it, on
 * the decay model of BrowserTest (A' = -k A) and data sampled from k = 0.5.
 */
public class AlgorithmsTest extends UITest {

	/** exp(-0.5 t) at t = 0..8 plus normal noise of sd 0.02. */
	static final double[][] POINTS = { { 0, 1.01 }, { 1, 0.5707 }, { 2, 0.3524 }, { 3, 0.2246 }, { 4, 0.1648 },
			{ 5, 0.0822 }, { 6, 0.0166 }, { 7, 0.0365 }, { 8, -0.0057 } };

	/** id, parameter prefix and whether it has a temperature schedule, for each algorithm. */
	static final String[][] ALGORITHMS = { { "Metropolis-Hastings", "org.melroza.bisb.mcmc.mh.", "" },
			{ "Population MCMC", "org.melroza.bisb.popmcmc.", "schedule" },
			{ "Annealing-Melting Integration", "org.melroza.bisb.ami.", "schedule" } };

	/** k's prior (distribution, A, B), Sigma's prior (distribution, A), algorithm id, parameters. */
	static final String TASK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<task xmlns=\"http://bisb.melroza.org/tasks\" type=\"Parameter Inference\" mergenoise=\"false\" name=\"t\">\n"
			+ "<model href=\"models/ab.xml\"/><dataset href=\"data/ab.data\"/>\n"
			+ "<prior type=\"1\" href=\"models/ab.xml\" scope=\"@\" name=\"k\" distribution=\"%d\" a=\"%s\" b=\"%s\"/>\n"
			+ "<prior type=\"3\" href=\"data/ab.data\" scope=\"data/ab.data$\" name=\"Sigma\" distribution=\"%d\" a=\"%s\" b=\"0.02\"/>\n"
			+ "<algorithm id=\"%s\">%s</algorithm></task>\n";

	@Test
	public void metropolisHastingsRunsStopsResumesAndRestores() throws Exception {
		runStopResumeRestore(ALGORITHMS[0]);
	}

	@Test
	public void populationMCMCRunsStopsResumesAndRestores() throws Exception {
		runStopResumeRestore(ALGORITHMS[1]);
	}

	@Test
	public void annealingMeltingIntegrationRunsStopsResumesAndRestores() throws Exception {
		runStopResumeRestore(ALGORITHMS[2]);
	}

	/**
	 * A run stopped in the burn-in, resumed from its saved state, stopped in the main sample and
	 * resumed again ends with a posterior around k = 0.5; the state of each stage survives a save
	 * and a reload, and a finished state gives the results view.
	 */
	private void runStopResumeRestore(String[] algorithm) throws Exception {
		IProject p = fixture();
		String task = task(algorithm, 1, "0.0", "2.0", 3, "2.0");
		Algorithm a = create(algorithm[0], task, p);
		String fresh = a.getAllDataAsAZip();
		assertEquals('0', status(fresh));
		reloaded(algorithm[0], task, p, fresh);
		String burnIn = runUntil(a, '1');
		assertEquals('1', status(burnIn));
		String sample = runUntil(reloaded(algorithm[0], task, p, burnIn), '2');
		assertEquals('2', status(sample));
		Algorithm c = reloaded(algorithm[0], task, p, sample);
		assertTrue(Double.isFinite(posteriorMeanOfK(c, descriptor(algorithm[0])))); // every plot of a restored run
		String done = runUntil(c, '-');
		assertTrue(c.isFinished());
		assertEquals('3', status(done));
		assertEquals(0.5, posteriorMeanOfK(c, descriptor(algorithm[0])), 0.06);
		Algorithm d = reloaded(algorithm[0], task, p, done);
		assertTrue(d.isFinished());
		String view = resultsView(d);
		if (algorithm != ALGORITHMS[2]) {
			assertTrue(view, view.contains("[Export sample]"));
			assertTrue(view, view.contains("Marginal likelihood estimate using the posterior harmonic mean estimator is "));
		} else {
			// about 16.9 by numerical integration; five temperatures give a rough estimate (14 to 15.5 seen)
			String prefix = "Logarithm of the marginal likelihood for models/ab.xml is ";
			assertTrue(view, view.contains(prefix));
			String rest = view.substring(view.indexOf(prefix) + prefix.length());
			assertEquals(16.9, Double.parseDouble(rest.substring(0, rest.indexOf(' '))), 5.0);
		}
	}

	/**
	 * The log prior kept for each chain's current state is the log density of its prior, for each
	 * distribution code (1 Positive Uniform .. 5 Inverse Gamma), in all three algorithms.
	 */
	@Test
	public void logPriorFollowsEachDistributionCode() throws Exception {
		IProject p = fixture();
		double[][] ab = { { 0, 2 }, { 0.5, 0.1 }, { 2, 0.25 }, { Math.log(0.5), 0.3 }, { 3, 1 } };
		for (String[] algorithm : ALGORITHMS)
			for (int code = 1; code <= 5; code++) {
				double pa = ab[code - 1][0], pb = ab[code - 1][1];
				assertStatesAreTheirOwn(algorithm, task(algorithm, code, "" + pa, "" + pb, 0, "0.02"), p, 1, 0.02, code, pa, pb);
			}
	}

	/**
	 * With more solver threads than pooled models (chains x datasets jobs at once, one model copy a
	 * chain), no likelihood term of either dataset is lost. AMI pools two copies a chain and
	 * temperature, more than eight threads take at once.
	 */
	@Test
	public void moreSolverJobsThanPooledModelsLoseNoLikelihoodTerm() throws Exception {
		IProject p = fixture();
		p.getFile("data/ab.data").copy(new org.eclipse.core.runtime.Path("ab2.data"), true, null);
		org.eclipse.jface.preference.IPreferenceStore store = org.melroza.bisb.Activator.getDefault().getPreferenceStore();
		int threads = store.getInt("pathPreference");
		store.setValue("pathPreference", 8);
		try {
			// a wide noise makes each dataset's term nearly the same for every k, so a lost term sticks
			for (String[] algorithm : new String[][] { ALGORITHMS[0], ALGORITHMS[1] })
				assertStatesAreTheirOwn(algorithm, later(task(algorithm, 1, "0.0", "2.0", 0, "10.0")).replace("mergenoise=\"false\"", "mergenoise=\"true\"")
						.replace("<dataset href=\"data/ab.data\"/>", "<dataset href=\"data/ab.data\"/><dataset href=\"data/ab2.data\"/>"), p, 2, 10.0, 1, 0, 2);
		} finally {
			store.setValue("pathPreference", threads);
		}
	}

	/**
	 * A noise so narrow that most of k's prior gives a zero likelihood makes chains fail and restart
	 * from prior draws: a restarted chain keeps the likelihood and prior of its new state.
	 */
	@Test
	public void restartedChainKeepsTheLikelihoodAndPriorOfItsNewState() throws Exception {
		IProject p = fixture();
		for (String[] algorithm : ALGORITHMS)
			assertStatesAreTheirOwn(algorithm, later(task(algorithm, 3, "2.0", "0.25", 0, "0.002")), p, 1, 0.002, 3, 2, 0.25);
	}

	/**
	 * A prior on a name the model lacks makes every solver job fail: no state is kept with a finite
	 * likelihood, as if it fitted the data perfectly.
	 */
	@Test
	public void failedSolverJobIsNoFit() throws Exception {
		IProject p = fixture();
		for (String[] algorithm : ALGORITHMS) {
			Algorithm a = create(algorithm[0], task(algorithm, 1, "0.0", "2.0", 0, "0.02").replace("<algorithm",
					"<prior type=\"1\" href=\"models/ab.xml\" scope=\"@\" name=\"q\" distribution=\"1\" a=\"0.0\" b=\"2.0\"/>\n<algorithm"), p);
			for (double[] s : states(a, runUntil(a, '1'), algorithm))
				assertTrue(algorithm[0] + " likelihood " + s[1], !(s[1] > Double.NEGATIVE_INFINITY));
		}
	}

	/**
	 * Metropolis-Hastings and PopMCMC made by name and given no R^ or burn-in setting keep the
	 * defaults of their plain constructors: the run gets through its burn-in into the main sample.
	 */
	@Test
	public void madeByNameRunsWithTheDefaultBurnIn() throws Exception {
		IProject p = fixture();
		for (String[] algorithm : new String[][] { ALGORITHMS[0], ALGORITHMS[1] }) {
			Algorithm a = (Algorithm) descriptor(algorithm[0]).getAlgorithm().getClass().getConstructor(String.class).newInstance(algorithm[0]);
			for (String[] v : new String[][] { { "numberofchains", "3" }, { "ssize", "300" }, { algorithm[2], "5" } })
				if (!v[0].isEmpty())
					a.setParameter(algorithm[1] + v[0], v[1]);
			a.instantiate(task(algorithm, 1, "0.0", "2.0", 3, "2.0"), p);
			assertEquals(algorithm[0], '2', status(runUntil(a, '2')));
		}
	}

	/** The task with its first look at the state after 500 steps, not 50. */
	private static String later(String task) {
		return task.replace("refresh\">50<", "refresh\">500<");
	}

	/**
	 * Runs the task into its burn-in: each chain's kept log prior is its prior's log density at its
	 * k, and its kept (untempered) log likelihood is that of the data sets at its k.
	 */
	private static void assertStatesAreTheirOwn(String[] algorithm, String task, IProject p, int datasets, double sigma, int code,
			double pa, double pb) throws Exception {
		Algorithm a = create(algorithm[0], task, p);
		List<double[]> states = states(a, runUntil(a, '1'), algorithm);
		assertTrue(states.size() >= 3);
		for (double[] s : states) {
			assertEquals(algorithm[0] + " prior code " + code + " at k = " + s[0], logDensity(code, pa, pb, s[0]), s[2], 1e-6);
			double likelihood = datasets * logLikelihood(s[0], sigma); // to the solver's relative tolerance
			if (!Double.isNaN(s[1]))
				assertEquals(algorithm[0] + " likelihood at k = " + s[0], likelihood, s[1], Double.isFinite(likelihood) ? 1e-5 * Math.abs(likelihood) + 1e-3 : 0);
		}
	}

	/** The log likelihood of POINTS under A = exp(-k t) with normal noise of that sd, as the program sums it. */
	private static double logLikelihood(double k, double sigma) {
		double sum = 0;
		for (double[] pt : POINTS)
			sum += Math.log(Math.exp(-0.5 * sq((pt[1] - Math.exp(-k * pt[0])) / sigma)) / (sigma * Math.sqrt(2 * Math.PI)));
		return sum;
	}

	/**
	 * A model whose rate divides by zero cannot be integrated: the run still ends, with a result. A
	 * task with only fixed priors has nothing to infer: the job ends at once, cancelled, and keeps
	 * no state.
	 */
	@Test
	public void unintegrableModelOrNoActivePriorEndsWithoutException() throws Exception {
		IProject p = fixture();
		write(p, "models", "bad.xml", BrowserTest.MODEL.replace("<apply><times/><ci>k</ci><ci>A</ci></apply>",
				"<apply><divide/><apply><times/><ci>k</ci><ci>A</ci></apply><apply><minus/><ci>A</ci><ci>A</ci></apply></apply>"));
		for (String[] algorithm : ALGORITHMS) {
			String task = task(algorithm, 1, "0.0", "2.0", 3, "2.0");
			Algorithm bad = create(algorithm[0], task.replace("models/ab.xml", "models/bad.xml"), p);
			runUntil(bad, '-');
			assertEquals(algorithm[0], IStatus.OK, bad.getResult().getSeverity());
			assertTrue(algorithm[0], bad.isFinished());
			Algorithm none = create(algorithm[0], task(algorithm, 0, "0.5", "1.0", 0, "0.02"), p);
			assertEquals('0', status(runUntil(none, '-')));
			assertEquals(algorithm[0], IStatus.CANCEL, none.getResult().getSeverity());
			assertTrue(algorithm[0], !none.isFinished());
		}
	}

	private static double logDensity(int code, double a, double b, double x) {
		switch (code) {
		case 1:
			return -Math.log(b - a);
		case 2: // A/B = 5: the cut at 0 removes 3e-7 of the mass
			return -0.5 * sq((x - a) / b) - Math.log(b * Math.sqrt(2 * Math.PI));
		case 3: // shape 2, so Gamma(shape) = 1
			return Math.log(x) - x / b - 2 * Math.log(b);
		case 4:
			return -Math.log(x * b * Math.sqrt(2 * Math.PI)) - sq(Math.log(x) - a) / (2 * b * b);
		default: // shape 3, so Gamma(shape) = 2
			return 3 * Math.log(b) - Math.log(2) - 4 * Math.log(x) - b / x;
		}
	}

	private static double sq(double x) {
		return x * x;
	}

	private static IProject fixture() throws Exception {
		IProject p = project("alg");
		StringBuilder rows = new StringBuilder();
		for (double[] pt : POINTS)
			rows.append("<row><element index=\"0\" value=\"" + pt[0] + "\"/><element index=\"1\" value=\"" + pt[1] + "\"/></row>\n");
		write(p, "models", "ab.xml", BrowserTest.MODEL);
		write(p, "data", "ab.data", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<dataset xmlns=\"http://bisb.melroza.org/dataset\" noise=\"normal\" name=\"decay\">\n<data cols=\"2\">\n" + rows
				+ "</data>\n<interpretation><time col=\"0\"/><readout expression=\"A\" col=\"1\"/></interpretation>\n</dataset>\n");
		return p;
	}

	private static void write(IProject p, String folder, String name, String text) throws Exception {
		IFolder f = p.getFolder(folder);
		if (!f.exists())
			f.create(true, true, null);
		IFile file = f.getFile(name);
		if (!file.exists())
			file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/** Three chains, 300 points, burn-in until R-hat < 1.21 (at most 1500 steps otherwise), five temperatures. */
	private static String task(String[] algorithm, int kCode, String ka, String kb, int sigmaCode, String sigmaA) {
		String[][] values = { { "numberofchains", "3" }, { "ssize", "300" }, { "thinning", "1" }, { "convergence", "true" },
				{ "burnin", "1500" }, { "refresh", "50" }, { algorithm[2], "5" } };
		StringBuilder parameters = new StringBuilder();
		for (String[] v : values)
			if (!v[0].isEmpty())
				parameters.append("<parameter id=\"" + algorithm[1] + v[0] + "\">" + v[1] + "</parameter>");
		return String.format(TASK, kCode, ka, kb, sigmaCode, sigmaA, algorithm[0], parameters);
	}

	private static AlgorithmDescriptor descriptor(String id) {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("org.melroza.bisb", "algorithms");
		for (int i = 0; i < elements.length; i++)
			if (id.equals(elements[i].getAttribute("id")))
				return new AlgorithmDescriptor(elements[i], i);
		throw new AssertionError("no algorithm " + id);
	}

	/** As TaskEditor.setSelectedAlgorithm: a new instance, the task's parameters, instantiate. */
	private static Algorithm create(String id, String task, IProject p) throws Exception {
		Algorithm a = descriptor(id).getAlgorithm();
		Task t = (Task) ((JAXBElement<?>) JAXBContext.newInstance("org.melroza.bisb.tasks").createUnmarshaller()
				.unmarshal(new StringReader(task))).getValue();
		for (Parameter par : t.getAlgorithm().getParameter())
			a.setParameter(par.getId(), par.getValue());
		a.instantiate(task, p);
		assertTrue(a.isAvailable());
		return a;
	}

	/** A new instance given the saved state, as on reopening the task; it must save the same state. */
	private static Algorithm reloaded(String id, String task, IProject p, String state) throws Exception {
		Algorithm b = create(id, task, p);
		b.readFromZip(state);
		Map<String, byte[]> before = entries(state), after = entries(b.getAllDataAsAZip());
		assertEquals(before.keySet(), after.keySet());
		for (String name : before.keySet())
			assertArrayEquals(id + " " + name, before.get(name), after.get(name));
		return b;
	}

	/** Runs the job, cancelling it (as the Save dialog does) once its saved state has that status. */
	private static String runUntil(Algorithm a, char stopAt) throws Exception {
		boolean[] stopped = { false };
		ProgressListener l = new ProgressListener() {
			public void plotsUpdated(Algorithm source) {
				if (!stopped[0] && status(source.getAllDataAsAZip()) == stopAt) {
					stopped[0] = true;
					source.cancel();
				}
			}

			public void completed(Algorithm source) {
			}
		};
		a.addProgressListener(l);
		a.schedule();
		a.join();
		a.removeProgressListener(l);
		return a.getAllDataAsAZip();
	}

	private static Map<String, byte[]> entries(String state) {
		Map<String, byte[]> m = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(state)))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				m.put(e.getName(), zip.readAllBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return m;
	}

	private static char status(String state) {
		byte[] s = entries(state).get("status");
		return s == null ? '?' : (char) s[0];
	}

	/**
	 * Each chain's (k, log likelihood, log prior) from a burn-in state; per temperature too in the
	 * population algorithms, where the likelihood of a tempered level is NaN (not compared).
	 */
	@SuppressWarnings("unchecked")
	private static List<double[]> states(Algorithm a, String state, String[] algorithm) throws Exception {
		List<double[]> out = new ArrayList<>();
		try (ObjectInputStream in = reader(a, entries(state).get("data"))) {
			for (int i = 0; i < 4; i++)
				in.readObject(); // total, acceptance history, windows, R-hat log
			if (algorithm[2].isEmpty()) {
				in.readObject(); // factors
				List<List<Double>> values = (List<List<Double>>) in.readObject();
				List<Double> likelihoods = (List<Double>) in.readObject();
				List<Double> priors = (List<Double>) in.readObject();
				for (int c = 0; c < values.size(); c++)
					out.add(new double[] { values.get(c).get(0), likelihoods.get(c), priors.get(c) });
			} else {
				in.readObject(); // counters
				in.readBoolean();
				in.readInt();
				List<List<List<Double>>> values = (List<List<List<Double>>>) in.readObject();
				// AMI's per model, untempered, and -infinity for a state that has not moved yet; PopMCMC's tempered
				Object likelihoods = in.readObject();
				List<List<Double>> priors = (List<List<Double>>) in.readObject();
				for (int c = 0; c < values.size(); c++)
					for (int t = 0; t < values.get(c).size(); t++)
						out.add(new double[] { values.get(c).get(t).get(0),
								algorithm == ALGORITHMS[2] ? notMoved(((List<List<List<Double>>>) likelihoods).get(0).get(c).get(t))
										: t == 0 ? ((List<List<Double>>) likelihoods).get(c).get(0) : Double.NaN,
								priors.get(c).get(t) });
			}
		}
		return out;
	}

	private static double notMoved(double likelihood) {
		return likelihood == Double.NEGATIVE_INFINITY ? Double.NaN : likelihood;
	}

	/** Reads the saved objects with the algorithm's own bundle, which holds Jama. */
	private static ObjectInputStream reader(Algorithm a, byte[] data) throws IOException {
		ClassLoader loader = a.getClass().getClassLoader();
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
				return Class.forName(desc.getName(), false, loader);
			}
		};
	}

	/**
	 * Asks for every plot that plugin.xml declares, with its parameters in their declared order and
	 * set, as the Results page's combos set them, to k and to the untempered level; returns the mean
	 * of the posterior distribution plot.
	 */
	private static double posteriorMeanOfK(Algorithm a, AlgorithmDescriptor d) {
		double mean = Double.NaN;
		for (AlgorithmPlot plot : d.getPlots()) {
			List<AlgorithmParameter> pars = plot.getParameters();
			String[] ids = new String[pars.size()], values = new String[pars.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = pars.get(i).getId();
				for (Map.Entry<String, String> e : a.getPlotParameterValues(plot.getId(), ids[i]).entrySet())
					if (e.getKey().endsWith("k") || e.getKey().equals("1.0"))
						values[i] = e.getValue();
				assertNotNull(ids[i], values[i]);
			}
			JFreeChart chart = a.getPlot(plot.getId(), ids.length == 0 ? null : ids, ids.length == 0 ? null : values);
			assertNotNull(plot.getId(), chart);
			if (plot.getId().endsWith(".pdist")) {
				XYDataset curve = ((XYPlot) chart.getPlot()).getDataset();
				double sum = 0, weight = 0;
				for (int i = 0; i < curve.getItemCount(0); i++) {
					sum += curve.getXValue(0, i) * curve.getYValue(0, i);
					weight += curve.getYValue(0, i);
				}
				mean = sum / weight;
			}
		}
		return mean;
	}

	/** The texts of the results view's labels and [buttons]. */
	private static String resultsView(Algorithm a) {
		return ui(() -> {
			Shell shell = new Shell(display());
			try {
				a.getResultsView(shell);
				StringBuilder b = new StringBuilder();
				for (Control c : allControls(shell))
					if (c instanceof Label)
						b.append(((Label) c).getText()).append('\n');
					else if (c instanceof Button)
						b.append('[').append(((Button) c).getText()).append("]\n");
				return b.toString();
			} finally {
				shell.dispose();
			}
		});
	}

	/**
	 * States that another thread saves while Metropolis-Hastings runs are whole: each save gives a
	 * state, and a main-sample state holds as many points as it counts.
	 */
	@Test
	public void metropolisHastingsStateSavedDuringTheRunIsWhole() throws Exception {
		Algorithm a = create(ALGORITHMS[0][0], task(ALGORITHMS[0], 1, "0.0", "2.0", 3, "2.0"), fixture());
		int sampled = 0;
		a.schedule();
		try {
			do {
				String state = a.getAllDataAsAZip();
				assertTrue(state, "0123".indexOf(status(state)) >= 0);
				if (status(state) == '2')
					try (ObjectInputStream in = reader(a, entries(state).get("data"))) {
						for (int i = 0; i < 11; i++)
							in.readObject(); // total .. the adaptation counters
						assertEquals(in.readInt(), ((List<?>) in.readObject()).size());
						sampled++;
					}
			} while (a.getState() != org.eclipse.core.runtime.jobs.Job.NONE);
		} finally {
			a.cancel();
			a.join();
		}
		assertTrue(sampled > 0);
	}
}
