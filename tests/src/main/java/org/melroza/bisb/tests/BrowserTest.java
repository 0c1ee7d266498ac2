/*
 * Drives the project browser and its actions through the workbench UI, one scenario per test:
 * creating datasets and tasks, importing an SBML model, deleting, opening an editor and resizing
 * the solver queue. Each dialog is opened through async so that this thread can then answer it by
 * title and button label. waitFor polls until the workspace or the UI shows the outcome, and
 * widget reads and writes go through ui. Created files are read back with JAXB or as raw bytes to
 * check their contents. Most tests start from project("p"), while two build their own project in a
 * single workspace operation.
 */
package org.melroza.bisb.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.Test;
import org.melroza.bisb.Activator;
import org.melroza.bisb.actions.MyDeleteAction;
import org.melroza.bisb.actions.NewDatasetAction;
import org.melroza.bisb.actions.NewTaskAction;
import org.melroza.bisb.actions.OpenEditorActionDelegate;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.editors.AddDatasetDialog;
import org.melroza.bisb.editors.AddModelDialog;
import org.melroza.bisb.odesolver.ODEQueue;
import org.melroza.bisb.structure.DataCategory;
import org.melroza.bisb.structure.ModelsCategory;
import org.melroza.bisb.structure.TasksCategory;
import org.melroza.bisb.tasks.Task;

/** The Project Browser's jobs, driven as a user would. */
public class BrowserTest extends UITest {

	/**
	 * A minimal SBML model with one species A that decays at rate k times A. The import test
	 * compares the copied file byte for byte with this exact text, and the scan test reuses it as
	 * the content of every file.
	 */
	static final String MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<sbml xmlns=\"http://www.sbml.org/sbml/level2/version4\" level=\"2\" version=\"4\">\n"
			+ "<model id=\"m\" name=\"Decay\"><listOfCompartments><compartment id=\"c\" size=\"1\"/></listOfCompartments>\n"
			+ "<listOfSpecies><species id=\"A\" compartment=\"c\" initialConcentration=\"1\"/></listOfSpecies>\n"
			+ "<listOfParameters><parameter id=\"k\" value=\"0.5\"/></listOfParameters>\n"
			+ "<listOfReactions><reaction id=\"R\" reversible=\"false\"><listOfReactants><speciesReference species=\"A\"/></listOfReactants>\n"
			+ "<kineticLaw><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><apply><times/><ci>k</ci><ci>A</ci></apply></math></kineticLaw>\n"
			+ "</reaction></listOfReactions></model></sbml>\n";

	@Test
	public void newProjectShowsItsCategories() throws Exception {
		// The test passes only if select reaches each of the three category nodes under the new
		// project.
		project("p");
		for (String category : new String[] { "models", "data", "tasks" })
			select("p", category);
	}

	@Test
	public void newDatasetIsCreatedShownAndRefusedTwice() throws Exception {
		// The dialog takes the bare name d1, and the created file gains the .data suffix.
		IFile file = createThroughAction(new NewDatasetAction(), "New Dataset", "d1", "d1.data");
		select("p", "data", "d1.data");
		// Requiring a non-null data element after unmarshalling as a Dataset shows that the action
		// wrote a readable dataset rather than an empty file.
		assertNotNull(JAXBContext.newInstance("org.melroza.bisb.dataset").createUnmarshaller()
				.unmarshal(new javax.xml.transform.stream.StreamSource(file.getContents()), Dataset.class).getValue().getData());
		// Both a name already taken and a blank name must leave OK disabled.
		assertRefused(new NewDatasetAction(), "New Dataset", "d1");
		assertRefused(new NewDatasetAction(), "New Dataset", " ");
	}

	@Test
	public void newTaskIsCreatedAndShown() throws Exception {
		IFile file = createThroughAction(new NewTaskAction(), "New Task", "t1", "t1.task");
		select("p", "tasks", "t1.task");
		// The unmarshaller is given no declared type, so the result is a JAXBElement and is cast
		// through it below.
		Object task = JAXBContext.newInstance("org.melroza.bisb.tasks").createUnmarshaller().unmarshal(file.getContents());
		assertEquals("Metropolis-Hastings", ((Task) ((javax.xml.bind.JAXBElement<?>) task).getValue()).getAlgorithm().getId());
	}

	/**
	 * Selects project p, opens the action's dialog, types the name and presses OK. It then waits
	 * first for the file and then for an active editor showing that file, and returns the file for
	 * the caller to read.
	 */
	private IFile createThroughAction(Action action, String title, String name, String fileName) throws Exception {
		IProject p = project("p");
		select("p");
		async(action::run);
		answer(title, name, "OK");
		IFile file = p.getFile(fileName);
		waitFor(fileName, () -> file.exists());
		// The editor check compares files rather than editors, because any editor showing the new
		// file is enough.
		waitFor("the editor of " + fileName, () -> page().getActiveEditor() != null
				&& file.equals(((IFileEditorInput) page().getActiveEditor().getEditorInput()).getFile()));
		return file;
	}

	/**
	 * Types the name into the action's dialog and requires OK to be disabled, then cancels so that
	 * nothing gets created.
	 */
	private void assertRefused(Action action, String title, String name) throws Exception {
		select("p");
		async(action::run);
		waitFor(title, () -> shell(title) != null);
		assertFalse(ui(() -> {
			((Text) find(shell(title), Text.class, null)).setText(name);
			return ((Button) find(shell(title), Button.class, "OK")).isEnabled();
		}));
		answer(title, null, "Cancel");
	}

	@Test
	public void importedModelIsCopiedAndShownUnderModels() throws Exception {
		IProject p = project("p");
		// The source sits outside the workspace, as a file chosen on disk would.
		File source = File.createTempFile("decay", ".xml");
		Files.write(source.toPath(), MODEL.getBytes(StandardCharsets.UTF_8));
		select("p");
		async(() -> {
			org.melroza.bisb.importWizards.ModelImportWizard wizard = new org.melroza.bisb.importWizards.ModelImportWizard();
			wizard.init(PlatformUI.getWorkbench(), new org.eclipse.jface.viewers.StructuredSelection(p));
			new org.eclipse.jface.wizard.WizardDialog(page().getWorkbenchWindow().getShell(), wizard).open();
		});
		waitFor("import wizard", () -> shell("SBML Model Import Wizard") != null);
		// The wizard's Text fields are collected once, in widget order; the inline comments below
		// name what indexes 0, 1 and 2 hold.
		java.util.List<Text> texts = ui(() -> {
			java.util.List<Text> t = new java.util.ArrayList<>();
			for (Control c : allControls(shell("SBML Model Import Wizard")))
				if (c instanceof Text)
					t.add((Text) c);
			return t;
		});
		// A folder and a file name are given but no source file, so Finish must stay disabled.
		assertFalse("Finish without a file chosen on disk", ui(() -> {
			texts.get(1).setText("p"); // the project folder
			texts.get(2).setText("nofile.xml"); // the new file's name
			return find(shell("SBML Model Import Wizard"), Button.class, "&Finish").isEnabled();
		}));
		ui(() -> {
			texts.get(0).setText(source.getPath()); // the file chosen on disk
			return null;
		});
		answer("SBML Model Import Wizard", null, "&Finish");
		// The imported file keeps the temp file's generated name, and its bytes must equal MODEL
		// exactly.
		IFile file = p.getFile(source.getName());
		waitFor("imported model", () -> file.exists());
		assertEquals(MODEL, new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8));
		select("p", "models", source.getName());
	}

	@Test
	public void projectArrivingWithFilesListsEachFileOnce() throws Exception {
		// The folder already holds d.data, so the file exists before project q is created at that
		// location.
		File folder = Files.createTempDirectory("arriving").toFile();
		Files.write(new File(folder, "d.data").toPath(), new byte[0]);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("q");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("q");
		description.setLocation(new Path(folder.getPath()));
		// one operation, as the New Project wizard and the project import make it
		ResourcesPlugin.getWorkspace().run(m -> {
			p.create(description, m);
			p.open(m);
		}, null);
		select("q", "data", "d.data");
		// Exactly one child under data shows that d.data was listed only once, even though the
		// project and its file arrived in one change.
		assertEquals(1, (int) ui(() -> item("q", "data").getItemCount()));
	}

	@Test
	public void deleteAsksAndRemovesFileCategoryAndProject() throws Exception {
		IProject p = project("p");
		// Two empty files under data and one under tasks.
		for (String n : new String[] { "a.data", "b.data", "t.task" })
			p.getFile(n).create(new ByteArrayInputStream(new byte[0]), true, null);
		select("p", "tasks", "t.task");
		// Cancel must leave the file on disk.
		deleteSelection("Cancel");
		assertTrue(p.getFile("t.task").exists());
		deleteSelection("Yes, delete");
		waitFor("browser without t.task", () -> item("p", "tasks", "t.task") == null);
		assertFalse(p.getFile("t.task").exists());
		// Deleting the data category node removes every file in it, here both .data files.
		select("p", "data");
		deleteSelection("Yes, delete");
		assertFalse(p.getFile("a.data").exists() || p.getFile("b.data").exists());
		// Deleting the project node deletes the project itself, not just its contents.
		select("p");
		deleteSelection("Yes, delete");
		waitFor("browser without p", () -> item("p") == null);
		assertFalse(p.exists());
	}

	@Test
	public void deletingAFileNeverListedAndClosingTheBrowserLogNoError() throws Exception {
		// A plain XML file, not a model, arriving with its project: the models category stays empty.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		IFile notes = p.getFile("notes.xml");
		ResourcesPlugin.getWorkspace().run(m -> {
			p.create(m);
			p.open(m);
			notes.create(new ByteArrayInputStream("<notes/>".getBytes(StandardCharsets.UTF_8)), true, m);
		}, null);
		select("p", "models");
		// The browser never listed notes.xml, yet deleting it must log no error; an empty list
		// prints as [].
		assertEquals("[]", errorsDuring(m -> notes.delete(true, m)).toString());
		// A closed browser no longer follows the workspace.
		ui(() -> {
			page().hideView(browser());
			return null;
		});
		try {
			// The browser view is hidden at this point, so creating a dataset must not reach it
			// and log an error.
			assertEquals("[]", errorsDuring(m -> p.getFile("d.data").create(new ByteArrayInputStream(new byte[0]), true, m)).toString());
		} finally {
			// The view is reopened in finally so that the tests after this one still find the
			// browser.
			ui(() -> page().showView("org.melroza.bisb.views.ProjectBrowser"));
		}
	}

	@Test
	public void projectScansCloseTheFilesTheyRead() throws Exception {
		IProject p = project("p");
		// Thirty files, ten of each kind, each holding the model text.
		for (int i = 0; i < 10; i++)
			for (String name : new String[] { "m" + i + ".xml", "d" + i + ".data", "t" + i + ".task" })
				p.getFile(name).create(new ByteArrayInputStream(MODEL.getBytes(StandardCharsets.UTF_8)), true, null);
		// The count is taken before the scans so that handles the workspace already held are not
		// counted.
		int before = openFiles(p).size();
		ui(() -> {
			new ModelsCategory(p, null);
			new DataCategory(p, null);
			new TasksCategory(p, null);
			// the task editor's dialogs that list the project's models and datasets
			for (Class<?> dialog : new Class<?>[] { AddModelDialog.class, AddDatasetDialog.class }) {
				// Neither the dialogs' constructors nor their fill methods are public, so
				// reflection opens them. Each fill method runs with an empty list and the project
				// as the resource to scan.
				Constructor<?> c = dialog.getDeclaredConstructor(Shell.class, IProject.class);
				c.setAccessible(true);
				Method fill = dialog.getDeclaredMethod(dialog == AddModelDialog.class ? "fillModels" : "fillDatasets", List.class, IResource.class);
				fill.setAccessible(true);
				fill.invoke(c.newInstance(null, p), new ArrayList<IFile>(), p);
			}
			return null;
		});
		// Fewer than ten newly open files, which is under the ten files of any one kind, shows
		// that the scans did not leave all the files they read open.
		assertTrue("files left open: " + (openFiles(p).size() - before), openFiles(p).size() - before < 10);
	}

	/** The errors the platform logs while the workspace change runs, such as those of its listeners. */
	private static List<IStatus> errorsDuring(ICoreRunnable change) throws Exception {
		// A CopyOnWriteArrayList is used because log listeners may be called from other threads
		// while the change runs.
		List<IStatus> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		// The listener is removed in finally so that a failing change does not leave it collecting
		// errors from later tests.
		Platform.addLogListener(log);
		try {
			change.run(null);
		} finally {
			Platform.removeLogListener(log);
		}
		return errors;
	}

	private void deleteSelection(String button) throws Exception {
		// The delete action is built on the browser view, so it acts on whatever the browser has
		// selected.
		async(() -> new MyDeleteAction(page().getWorkbenchWindow(), browser()).run());
		answer("Delete a file", null, button);
		// Waiting for the dialog to close keeps the caller's next check from running before the
		// deletion has finished.
		waitFor("the delete dialog to close", () -> shell("Delete a file") == null);
	}

	@Test
	public void doubleClickOpensTheFileInAnEditor() throws Exception {
		IFile file = project("p").getFile("d.data");
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		select("p", "data", "d.data");
		ui(() -> {
			// Opens an editor from the browser's selection, which select set to d.data.
			OpenEditorActionDelegate.openEditor(page(), browser().getTreeViewer().getSelection());
			return null;
		});
		IEditorPart editor = ui(() -> page().getActiveEditor());
		assertEquals(file, ((IFileEditorInput) editor.getEditorInput()).getFile());
	}

	@Test
	public void preferencePageResizesTheSolverQueue() throws Exception {
		// The current queue is kept so that its replacement can be detected by identity.
		ODEQueue before = Activator.getDefault().getQueue();
		async(() -> ActionFactory.PREFERENCES.create(page().getWorkbenchWindow()).run());
		waitFor("preferences", () -> shell("Preferences") != null);
		ui(() -> {
			// The field is found by its label: only a visible Text whose parent's first child is a
			// Label with that text is set to 3.
			for (Control c : allControls(shell("Preferences")))
				if (c instanceof Text && c.isVisible() && c.getParent().getChildren()[0] instanceof org.eclipse.swt.widgets.Label
						&& "Number of parallel local solvers:".equals(((org.eclipse.swt.widgets.Label) c.getParent().getChildren()[0]).getText()))
					((Text) c).setText("3");
			return null;
		});
		answer("Preferences", null, "Apply and Close");
		// The new queue may appear only after the dialog closes, so the test polls for a different
		// queue object.
		waitFor("a new queue", () -> Activator.getDefault().getQueue() != before);
		assertEquals(3, Activator.getDefault().getPreferenceStore().getInt("pathPreference"));
		ODEQueue queue = Activator.getDefault().getQueue();
		assertNotSame(before, queue);
		// Each of three tasks waits up to 10 seconds at a barrier of three parties. With fewer
		// than three threads the waits time out and get rethrows the failure.
		CyclicBarrier three = new CyclicBarrier(3);
		Future<?>[] f = new Future<?>[3];
		for (int i = 0; i < 3; i++)
			f[i] = queue.submit(() -> three.await(10, TimeUnit.SECONDS));
		for (Future<?> x : f)
			x.get(); // all three meet at the barrier only on a pool of three threads
	}
}
