/*
 * Tests the task editor's three form pages against task files written into a fresh project p,
 * which holds two models and one dataset. Each test writes a task XML, opens it, and waits until
 * loaded reports that every page is built and the stored results have been checked. It then
 * inspects either the Task object behind the editor or the widgets themselves. The tests cover the
 * model, dataset and prior lists, saving an edited prior, resetting stored results when checksums
 * are missing, stale or foreign, dropping missing references, refusing to run a dirty task, Save
 * As, unreadable models, encodings, and closing mid-load. Results are compared as "href=checksum"
 * strings followed by "content", with fresh() as the expected list after a reset.
 */
package org.melroza.bisb.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;
import org.junit.Before;
import org.junit.Test;
import org.melroza.bisb.editors.TaskEditor;
import org.melroza.bisb.tasks.Checksum;
import org.melroza.bisb.tasks.Prior;
import org.melroza.bisb.tasks.Result;
import org.melroza.bisb.tasks.Task;

/** The task editor's pages, loaded from task files as a user opens them. */
public class TaskEditorTest extends UITest {

	/** Two species, a global and a reaction-local parameter. */
	static final String CHAIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<sbml xmlns=\"http://www.sbml.org/sbml/level2/version4\" level=\"2\" version=\"4\">\n"
			+ "<model id=\"chain\"><listOfCompartments><compartment id=\"cell\" size=\"2\"/></listOfCompartments>\n"
			+ "<listOfSpecies><species id=\"A\" compartment=\"cell\" initialConcentration=\"1\"/>"
			+ "<species id=\"B\" compartment=\"cell\" initialConcentration=\"0\"/></listOfSpecies>\n"
			+ "<listOfParameters><parameter id=\"k1\" value=\"0.3\"/></listOfParameters>\n<listOfReactions>\n"
			+ "<reaction id=\"R1\" reversible=\"false\"><listOfReactants><speciesReference species=\"A\"/></listOfReactants>"
			+ "<listOfProducts><speciesReference species=\"B\"/></listOfProducts>\n"
			+ "<kineticLaw><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><times/><ci>k1</ci><ci>A</ci></apply></math></kineticLaw></reaction>\n"
			+ "<reaction id=\"R2\" reversible=\"false\"><listOfReactants><speciesReference species=\"B\"/></listOfReactants>\n"
			+ "<kineticLaw><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><times/><ci>k2</ci><ci>B</ci></apply></math>\n"
			+ "<listOfParameters><parameter id=\"k2\" value=\"0.1\"/></listOfParameters></kineticLaw></reaction>\n"
			+ "</listOfReactions></model></sbml>\n";

	/**
	 * A two-column dataset with time in column 0 and a readout of species A in column 1, with
	 * normal noise.
	 */
	static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<dataset xmlns=\"http://bisb.melroza.org/dataset\" name=\"Decay\" noise=\"normal\"><data cols=\"2\">\n"
			+ "<row><element index=\"0\" value=\"0.0\"/><element index=\"1\" value=\"1.0\"/></row>\n"
			+ "<row><element index=\"0\" value=\"1.0\"/><element index=\"1\" value=\"0.61\"/></row></data>\n"
			+ "<condition/><interpretation><time col=\"0\"/><readout expression=\"A\" col=\"1\"/></interpretation></dataset>\n";

	/**
	 * Paths are relative to the project root and match the files that files() writes.
	 */
	static final String REFS = "<model href=\"models/m1.xml\"/><model href=\"models/m2.xml\"/><dataset href=\"data/d1.data\"/>";

	static final String ALGORITHM = "<algorithm id=\"Metropolis-Hastings\"/>";

	/** m1.xml's k: Positive Uniform on [0, 2]. */
	static final String PRIOR_K = "<prior type=\"1\" href=\"models/m1.xml\" scope=\"@\" name=\"k\" distribution=\"1\" a=\"0.0\" b=\"2.0\"/>";

	/**
	 * The project that every test's files live in; assigned in files() before each test.
	 */
	private IProject p;

	/**
	 * Runs before each test, so each test starts from the same two models and dataset; write
	 * overwrites files left by an earlier test.
	 */
	@Before
	public void files() throws Exception {
		p = project("p");
		p.getFolder("models").create(true, true, null);
		p.getFolder("data").create(true, true, null);
		write("models/m1.xml", BrowserTest.MODEL);
		write("models/m2.xml", CHAIN);
		write("data/d1.data", DATA);
	}

	@Test
	public void taskWithTwoModelsAndADatasetShowsItsListsAndPriors() throws Exception {
		TaskEditor editor = open(write("t.task", task(REFS + ALGORITHM)));
		assertEquals("[models/m1.xml, models/m2.xml]", ui(() -> column("Model")).toString());
		assertEquals("[data/d1.data]", ui(() -> column("Dataset")).toString());
		// Each model contributes its compartments, parameters and species with scope "@", and R2's
		// local k2 is scoped "R2:". For m2 the parameters come before the species. The dataset
		// adds one Sigma prior, giving 9 in all.
		assertEquals("[models/m1.xml @c, models/m1.xml @k, models/m1.xml @A, models/m2.xml @cell, models/m2.xml @k1, "
				+ "models/m2.xml R2:k2, models/m2.xml @A, models/m2.xml @B, data/d1.data data/d1.data$Sigma]",
				ui(() -> priors(editor)).toString());
		// One distribution combo exists per prior.
		assertEquals(9, (int) ui(() -> priorCombos().size()));
	}

	@Test
	public void priorEditLandsInTheSavedTask() throws Exception {
		IFile file = write("t.task", task(REFS + ALGORITHM));
		TaskEditor editor = open(file);
		ui(() -> {
			// Index 1 follows the order of the priors list, so this combo belongs to m1.xml's k.
			Combo k = priorCombos().get(1); // c, k, A of m1.xml
			k.select(3); // Gamma
			// select does not fire Modify, so the listeners are notified by hand, and only while
			// the combo is still alive.
			if (!k.isDisposed())
				k.notifyListeners(SWT.Modify, new Event());
			((Text) priorCombos().get(1).getParent().getChildren()[3]).setText("2.0"); // its A field
			return null;
		});
		// A prior edit makes the pages reload, so the test waits before saving.
		waitFor("the reloaded results", () -> loaded(editor));
		ui(() -> page().saveEditor(editor, false));
		waitFor("the reloaded pages", () -> loaded(editor));
		// distribution="3" is the selected combo index, and a="2.0" comes from the text field set
		// above.
		assertTrue(text(file).contains("href=\"models/m1.xml\" scope=\"@\" name=\"k\" distribution=\"3\" a=\"2.0\""));
		assertEquals("t.task", ui(() -> tab("t.task"))); // no longer marked dirty
	}

	@Test
	public void changedModelResetsTheStoredResults() throws Exception {
		IFile file = write("t.task", task(REFS + ALGORITHM));
		TaskEditor first = open(file);
		// After the first save the results are seeded, and they must match the checksums of the
		// files as they are now.
		ui(() -> page().saveEditor(first, false));
		waitFor("the reloaded pages", () -> loaded(first));
		List<String> saved = ui(() -> results(first));
		assertEquals(fresh(), saved);
		ui(() -> page().closeAllEditors(false));
		TaskEditor unchanged = open(file);
		// Reopening with unchanged files keeps the stored results, so nothing is left to save.
		assertFalse(ui(() -> unchanged.isDirty()));
		ui(() -> page().closeAllEditors(false));

		// The edit changes m1.xml's MD5, so its stored checksum no longer matches and the loader
		// reseeds the results and marks the editor dirty.
		write("models/m1.xml", BrowserTest.MODEL.replace("0.5", "0.7"));
		TaskEditor changed = open(file);
		assertEquals(fresh(), ui(() -> results(changed)));
		// Confirms that the replace changed the file, since otherwise the first assertion would
		// pass trivially.
		assertFalse(saved.equals(fresh()));
		assertTrue(ui(() -> changed.isDirty()));
	}

	@Test
	public void resultsMissingADatasetOrNamingAFileOutsideTheTaskAreReset() throws Exception {
		// Case one stores checksums only for the models and omits the dataset; case two adds a
		// checksum for a file the task does not reference. Both must be reset to fresh().
		String models = checksum("models/m1.xml") + checksum("models/m2.xml");
		String gone = "<checksum href=\"data/gone.data\" checksum=\"0x00\"/>";
		for (String stored : new String[] { models, models + checksum("data/d1.data") + gone }) {
			TaskEditor editor = open(write("t.task", task(REFS + ALGORITHM + "<result>" + stored + "<content>AAAA</content></result>")));
			assertEquals(fresh(), ui(() -> results(editor)));
			ui(() -> page().closeAllEditors(false));
		}
	}

	@Test
	public void loaderDropsMissingFilesAddsTheDefaultAlgorithmAndTheDirtyTaskDoesNotRun() throws Exception {
		// gone.xml does not exist and the second dataset has no href, so the loader drops both;
		// the task also has no algorithm element.
		TaskEditor editor = open(write("t.task",
				task("<model href=\"models/m1.xml\"/><model href=\"models/gone.xml\"/><dataset/><dataset href=\"data/d1.data\"/>")));
		assertEquals("[models/m1.xml]", ui(() -> column("Model")).toString());
		assertEquals("[data/d1.data]", ui(() -> column("Dataset")).toString());
		assertEquals("Metropolis-Hastings", ui(() -> ((Task) editor.getModel().getValue()).getAlgorithm().getId()));
		// The loader's changes leave the editor dirty.
		assertTrue(ui(() -> editor.isDirty()));
		// This is sent asynchronously because the handler opens a confirmation dialog, which
		// answer then accepts.
		async(() -> find(page().getWorkbenchWindow().getShell(), Button.class, "Run Task").notifyListeners(SWT.Selection, new Event()));
		answer("Task is not saved", null, "Yes, I understand");
		// Job.NONE shows that the algorithm job was never scheduled for the dirty task.
		assertEquals(Job.NONE, (int) ui(() -> editor.getAlgorithm().getState()));
	}

	@Test
	public void saveAsShowsTheEditorSaved() throws Exception {
		TaskEditor editor = open(write("t.task", task(REFS + ALGORITHM)));
		ui(() -> {
			// The only text field holding "t" is taken to be the task name, as written by task().
			for (Control c : allControls(page().getWorkbenchWindow().getShell()))
				if (c instanceof Text && "t".equals(((Text) c).getText()))
					((Text) c).setText("copy"); // the task name
			return null;
		});
		// Run asynchronously so that this thread can fill in and confirm the Save As dialog.
		async(editor::doSaveAs);
		waitFor("the Save As dialog", () -> shell("Save As") != null);
		ui(() -> {
			// The dialog's file name field is found by its prefilled value.
			for (Control c : allControls(shell("Save As")))
				if (c instanceof Text && "t.task".equals(((Text) c).getText()))
					((Text) c).setText("copy.task"); // the file name field
			return null;
		});
		answer("Save As", null, "OK");
		waitFor("the copy", () -> p.getFile("copy.task").exists());
		// After Save As the editor reloads against copy.task and shows that file's name with no
		// dirty marker.
		waitFor("the reloaded pages", () -> loaded(editor));
		assertTrue(text(p.getFile("copy.task")).contains("name=\"copy\""));
		assertEquals("copy.task", ui(() -> tab("copy.task"))); // not marked dirty
	}

	/** A model that no longer parses keeps its stored priors; no model or dataset file is left open. */
	@Test
	public void unreadableModelKeepsItsStoredPriorsAndNoFileStaysOpen() throws Exception {
		// A truncated root element, so this model cannot be parsed.
		write("models/m1.xml", "<sbml");
		IFile file = write("t.task", task(REFS + PRIOR_K + ALGORITHM));
		TaskEditor editor = open(file);
		assertTrue(ui(() -> priors(editor)).contains("models/m1.xml @k"));
		// The second open must not leave more files open than the first, so the first editor's
		// file handles were released when it closed.
		List<String> before = openFiles(p);
		ui(() -> page().closeAllEditors(false));
		open(file);
		List<String> after = openFiles(p);
		assertTrue(before + " then " + after, after.size() <= before.size());
	}

	@Test
	public void resultsWithoutAStoredChecksumAreReset() throws Exception {
		String none = "<checksum href=\"%s\"/>"; // as saved for a file that could not be read
		// Index 0 drops m1.xml's checksum and index 1 drops the dataset's; each case must reset
		// the results.
		String[] models = { String.format(none, "models/m1.xml") + checksum("models/m2.xml"), checksum("models/m1.xml") + checksum("models/m2.xml") };
		String[] datasets = { checksum("data/d1.data"), String.format(none, "data/d1.data") };
		for (int i = 0; i < 2; i++) {
			TaskEditor editor = open(write("t.task", task(REFS + ALGORITHM + "<result>" + models[i] + datasets[i] + "<content>AAAA</content></result>")));
			assertEquals(fresh(), ui(() -> results(editor)));
			ui(() -> page().closeAllEditors(false));
		}
	}

	@Test
	public void taskInAnotherEncodingKeepsItsCharacters() throws Exception {
		// ü is outside ASCII and is one byte in ISO-8859-1, so reading the file as UTF-8 would
		// garble it; the loader must follow the declared encoding.
		String name = "Z\u00fcrich";
		IFile file = p.getFile("t.task");
		// The declaration and the bytes are both switched to ISO-8859-1, and the name is replaced
		// in the same pass.
		file.create(new ByteArrayInputStream(task(REFS + ALGORITHM).replace("UTF-8", "ISO-8859-1").replace("name=\"t\"", "name=\"" + name + "\"")
				.getBytes(StandardCharsets.ISO_8859_1)), true, null);
		TaskEditor editor = open(file);
		assertEquals(name, ui(() -> ((Task) editor.getModel().getValue()).getName()));
	}

	/** Closing the editor while its pages load logs no error; its table icons go with it. */
	@Test
	public void closingTheEditorLogsNoErrorAndDisposesItsIcons() throws Exception {
		IFile file = write("t.task", task(REFS + ALGORITHM));
		List<IStatus> logged = new ArrayList<>();
		// Collects only ERROR statuses from the platform log, since those are what a load
		// interrupted by closing would report.
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				logged.add(status);
		};
		Platform.addLogListener(listener);
		try {
			ui(() -> {
				IDE.openEditor(page(), file);
				// once a page shows its progress bar, its loader queues more steps while the editor closes
				for (long end = System.currentTimeMillis() + 30000; !progressShown() && System.currentTimeMillis() < end;)
					if (!display().readAndDispatch())
						Thread.sleep(10);
				// The extra 500 ms lets the loader queue further steps before the editor closes
				// under it.
				Thread.sleep(500);
				return page().closeAllEditors(false);
			});
			// Gives the steps queued before closing time to run and log any error.
			Thread.sleep(2000);
			assertEquals("[]", logged.toString());
		} finally {
			Platform.removeLogListener(listener);
		}
		open(file);
		// The first Model row's icon, kept so it can be checked after the editor is gone.
		Image icon = ui(() -> table("Model").getItem(0).getImage(0));
		ui(() -> page().closeAllEditors(false));
		assertTrue(ui(() -> icon.isDisposed()));
	}

	/**
	 * The name "t" is what the Save As and encoding tests search for and replace.
	 */
	private static String task(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<task xmlns=\"http://bisb.melroza.org/tasks\" type=\"Parameter Inference\" mergenoise=\"false\" name=\"t\">"
				+ body + "</task>\n";
	}

	private IFile write(String path, String text) throws Exception {
		IFile file = p.getFile(path);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// Existing files are overwritten instead of created again, so tests can rewrite m1.xml and
		// t.task.
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	private static String text(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	private String md5(String path) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(p.getFile(path).getContents().readAllBytes());
		// Signum 1 reads the digest as unsigned, and %032X zero-pads it to 32 uppercase hex
		// digits, so a digest with leading zero bytes keeps its full width.
		return String.format("0x%032X", new BigInteger(1, digest));
	}

	/**
	 * A result checksum element as stored in a task file, carrying the file's current MD5.
	 */
	private String checksum(String path) throws Exception {
		return "<checksum href=\"" + path + "\" checksum=\"" + md5(path) + "\"/>";
	}

	/** The result list the loader seeds from the files as they are now. */
	private List<String> fresh() throws Exception {
		// The order follows REFS, models first and then the dataset, with the content entry last.
		return Arrays.asList("models/m1.xml=" + md5("models/m1.xml"), "models/m2.xml=" + md5("models/m2.xml"),
				"data/d1.data=" + md5("data/d1.data"), "content");
	}

	private static List<String> results(TaskEditor editor) {
		List<String> list = new ArrayList<>();
		for (Object o : ((Task) editor.getModel().getValue()).getResult().getChecksumAndContent())
			list.add(o instanceof Checksum ? ((Checksum) o).getHref() + "=" + ((Checksum) o).getChecksum() : "content");
		return list;
	}

	private static List<String> priors(TaskEditor editor) {
		List<String> list = new ArrayList<>();
		for (Prior prior : ((Task) editor.getModel().getValue()).getPrior())
			list.add(prior.getHref() + " " + prior.getScope() + prior.getName());
		return list;
	}

	/** The hrefs in the Task page's table whose second column is so titled. */
	private static List<String> column(String title) {
		List<String> list = new ArrayList<>();
		// Column 1 holds the href, so getText(1) yields the paths the tests compare.
		for (TableItem item : table(title).getItems())
			list.add(item.getText(1));
		return list;
	}

	/** A form page shows its loader's label and progress bar. */
	private static boolean progressShown() {
		// Any label starting with "Loading p" counts.
		for (Control c : allControls(page().getWorkbenchWindow().getShell()))
			if (c instanceof Label && ((Label) c).getText().startsWith("Loading p")) // priors, previous results
				return true;
		return false;
	}

	/** The Task page's table whose second column is so titled. */
	private static Table table(String title) {
		// A table matches only if it has exactly two columns and the given title on column 1. If
		// none matches, the AssertionError names the missing table.
		for (Control c : allControls(page().getWorkbenchWindow().getShell()))
			if (c instanceof Table && ((Table) c).getColumnCount() == 2 && title.equals(((Table) c).getColumn(1).getText()))
				return (Table) c;
		throw new AssertionError("no table " + title);
	}

	/** The distribution combos of the Priors page, in the order of the priors. */
	private static List<Combo> priorCombos() {
		List<Combo> list = new ArrayList<>();
		for (Control c : allControls(page().getWorkbenchWindow().getShell()))
			if (c instanceof Combo && ((Combo) c).indexOf("Fixed value") == 0)
				list.add((Combo) c);
		return list;
	}

	private static TaskEditor open(IFile file) throws Exception {
		TaskEditor editor = ui(() -> (TaskEditor) IDE.openEditor(page(), file));
		// Every test inspects the editor only after this wait, so the pages and checked results
		// are in place.
		waitFor("the pages of " + file.getName(), () -> loaded(editor));
		return editor;
	}

	/** All three form pages are built, no loader shows its label and the results are checked. */
	private static boolean loaded(TaskEditor editor) {
		boolean run = false, priors = false, plots = false;
		for (Control c : allControls(page().getWorkbenchWindow().getShell())) {
			// Any visible loader label means a page is still loading, whatever the other flags
			// say.
			if (c instanceof Label && ((Label) c).getText().startsWith("Loading"))
				return false;
			run |= c instanceof Button && "Run Task".equals(((Button) c).getText());
			priors |= c instanceof Combo && ((Combo) c).indexOf("Fixed value") == 0;
			plots |= c instanceof Group && "Posterior distribution".equals(((Group) c).getText());
		}
		// getModel is null until the input has been parsed, which counts as not loaded.
		Result result = editor.getModel() == null ? null : ((Task) editor.getModel().getValue()).getResult();
		// Results still waiting to be checked carry an INVALIDATED marker in their first checksum,
		// so loading is complete only once that marker is gone and the list is not empty.
		return run && priors && plots && result != null && !result.getChecksumAndContent().isEmpty()
				&& !(result.getChecksumAndContent().get(0) instanceof Checksum
						&& "INVALIDATED".equals(((Checksum) result.getChecksumAndContent().get(0)).getChecksum()));
	}
}
