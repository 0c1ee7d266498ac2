/*
 * Opens a generated SBML chain model in the multi-page model editor and follows it from a parse
 * error to a saved, simulated model. The model first names an undeclared species in R2's rate law,
 * so the Summary page shows the error and the platform raises an error dialog, which must be
 * answered first. The test then replaces the XML page's document, saves, and compares every
 * species curve with the closed-form solution of A -> B -> C. The summary, chart and series
 * helpers find widgets by walking the workbench shell's controls, and must run on the UI thread
 * through the inherited ui helper.
 */
package org.melroza.bisb.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.Test;
import org.melroza.bisb.editors.MultiPageEditor;

/** The model editor's job: open a model, see its error or its structure and simulation, mend it and save. */
public class ModelEditorTest extends UITest {

	/**
	 * A -> B -> C by mass action in a compartment of volume 2, R1 with a local k1 = 0.01, R2 with a
	 * global k2 = 0.005, A(0) = 1: A = e^(-k1 t), B = k1 / (k2 - k1) (e^(-k1 t) - e^(-k2 t)).
	 */
	static String model(String r2Species) {
		// The argument becomes R2's third rate-law factor: "B" gives the chain in the comment
		// above, while an undeclared id such as "X" makes the model fail to load.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<sbml xmlns=\"http://www.sbml.org/sbml/level2/version4\" level=\"2\" version=\"4\">\n"
				+ "<model id=\"abc\" name=\"Chain A to C\"><listOfCompartments><compartment id=\"cell\" size=\"2\"/></listOfCompartments>\n"
				+ "<listOfSpecies><species id=\"A\" compartment=\"cell\" initialConcentration=\"1\"/>"
				+ "<species id=\"B\" compartment=\"cell\" initialConcentration=\"0\"/><species id=\"C\" compartment=\"cell\" initialConcentration=\"0\"/></listOfSpecies>\n"
				+ "<listOfParameters><parameter id=\"k2\" value=\"0.005\"/></listOfParameters>\n<listOfReactions>\n"
				+ reaction("R1", "A", "B", "k1", "A", "<listOfParameters><parameter id=\"k1\" value=\"0.01\"/></listOfParameters>")
				+ reaction("R2", "B", "C", "k2", r2Species, "") + "</listOfReactions></model></sbml>\n";
	}

	/**
	 * Builds one irreversible reaction with a single reactant and product and rate law cell * k *
	 * law; locals goes inside kineticLaw after the math, so R1 declares its own k1 while R2, given
	 * "", uses the global k2.
	 */
	static String reaction(String id, String from, String to, String k, String law, String locals) {
		return "<reaction id=\"" + id + "\" reversible=\"false\"><listOfReactants><speciesReference species=\"" + from
				+ "\"/></listOfReactants><listOfProducts><speciesReference species=\"" + to + "\"/></listOfProducts>\n"
				+ "<kineticLaw><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><times/><ci>cell</ci><ci>" + k
				+ "</ci><ci>" + law + "</ci></apply></math>" + locals + "</kineticLaw></reaction>\n";
	}

	@Test
	public void openShowsTheErrorAndTheSavedModelsStructureAndSimulation() throws Exception {
		IFile file = project("m").getFile("abc.xml");
		file.create(new ByteArrayInputStream(model("X").getBytes(StandardCharsets.UTF_8)), true, null);
		// The editor is opened on the UI thread and cast, so a different editor registered for
		// .xml files fails here with a ClassCastException.
		MultiPageEditor editor = ui(() -> (MultiPageEditor) IDE.openEditor(page(), file));
		// Until the error is shown, summary returns either an empty string or an info text with
		// another prefix, so this polls rather than asserting once.
		waitFor("the error", () -> summary().get(0).startsWith("Error in model definition. Use XML tab to correct.\n"));
		String error = ui(ModelEditorTest::summary).get(0);
		assertTrue(error, error.contains("unknown identifier 'X'"));
		answer("Problem Occurred", null, "OK"); // the platform reports the job's error status too

		// mended on the XML page: the plot asks for a save, and the save writes the file and simulates
		String good = model("B");
		// Setting the nested text editor's document is the only change made, so the dirty flag
		// checked next must come from the XML page alone.
		ui(() -> {
			ITextEditor xml = (ITextEditor) editor.findEditors(editor.getEditorInput())[0];
			xml.getDocumentProvider().getDocument(xml.getEditorInput()).set(good);
			return null;
		});
		assertTrue(ui(editor::isDirty));
		// While the editor is dirty, the chart title asks for a save instead of showing a
		// simulation.
		waitFor("the plot to ask for a save",
				() -> chart().getChart().getTitle().getText().startsWith("Simulation (Save the file"));
		ui(() -> {
			editor.doSave(new NullProgressMonitor());
			return null;
		});
		// The saved bytes must equal the set text exactly, so the save writes the document as
		// UTF-8 without reformatting it.
		assertEquals(good, new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8));
		waitFor("the simulation", () -> summary().get(0).equals("Chain A to C") && series().getSeriesCount() > 0);
		// The model name, then the texts of the second and fourth labels in the Model Structure
		// group.
		assertEquals(Arrays.asList("Chain A to C", "3", "2"), ui(ModelEditorTest::summary));

		// one curve per species over 1200 in 100 steps
		XYSeriesCollection curves = ui(this::series);
		assertEquals(3, curves.getSeriesCount());
		for (int k : new int[] { 10, 50, 100 }) {
			// The run spans 1200 time units in 100 steps, so point k lies at t = 12k. For k = 10,
			// t = 120: a = e^-1.2 ≈ 0.3012, b = 2(e^-0.6 - e^-1.2) ≈ 2(0.5488 - 0.3012) ≈ 0.4952,
			// and C = 1 - a - b ≈ 0.2036 because mass is conserved.
			double t = 12 * k, a = Math.exp(-0.01 * t), b = 2 * (Math.exp(-0.005 * t) - Math.exp(-0.01 * t));
			XYSeries[] abc = { curves.getSeries("A"), curves.getSeries("B"), curves.getSeries("C") };
			for (XYSeries s : abc) {
				// 100 steps plus the initial point at t = 0 give 101 items.
				assertEquals(101, s.getItemCount());
				// The delta of 0 requires the time grid to be exact, not approximate.
				assertEquals(t, s.getX(k).doubleValue(), 0);
			}
			assertEquals(a, abc[0].getY(k).doubleValue(), 1e-6);
			assertEquals(b, abc[1].getY(k).doubleValue(), 1e-6);
			assertEquals(1 - a - b, abc[2].getY(k).doubleValue(), 1e-6);
		}
	}

	/** The Summary page's info text, equations and parameters; call on the UI thread. */
	private static List<String> summary() {
		for (Control c : allControls(page().getWorkbenchWindow().getShell()))
			if (c instanceof Group && "Model Structure".equals(((Group) c).getText())) {
				// The group's label children pair titles with values, so 4 or more children mean
				// the counts are shown; fewer means only the info text is available, as in the
				// error case.
				Control[] counts = ((Group) c).getChildren();
				// The info label is taken to be the first child of the group's parent.
				String info = ((Label) c.getParent().getChildren()[0]).getText();
				return counts.length < 4 ? Arrays.asList(info)
						: Arrays.asList(info, ((Label) counts[1]).getText(), ((Label) counts[3]).getText());
			}
		// Before the Summary page exists, this returns a one-element list so that callers' get(0)
		// never fails.
		return Arrays.asList("");
	}

	private static ChartComposite chart() {
		return (ChartComposite) find(page().getWorkbenchWindow().getShell(), ChartComposite.class, null);
	}

	private XYSeriesCollection series() {
		// The plot's dataset holds one series per species, keyed by species id, which is how the
		// test reads A, B and C.
		return (XYSeriesCollection) ((XYPlot) chart().getChart().getPlot()).getDataset();
	}
}
