package org.melroza.bisb.tests;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.melroza.bisb.views.ProjectBrowser;

/**
 * What the in-platform tests share: they run off the UI thread and reach the workbench through
 * syncExec, answering dialogs as a user would.
 */
public abstract class UITest {

	protected static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	protected static <T> T ui(Callable<T> c) {
		Object[] r = new Object[1];
		Exception[] x = new Exception[1];
		display().syncExec(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				x[0] = e;
			}
		});
		if (x[0] != null)
			throw new RuntimeException(x[0]);
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (ui(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	protected static IWorkbenchPage page() {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	protected static ProjectBrowser browser() {
		return ui(() -> (ProjectBrowser) page().findView("org.melroza.bisb.views.ProjectBrowser"));
	}

	protected static IProject project(String name) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!p.exists())
			p.create(null);
		p.open(null);
		return p;
	}

	/** After each test: closes every editor and deletes every project. */
	@After
	public void deleteAll() throws CoreException {
		ui(() -> page().closeAllEditors(false));
		ResourcesPlugin.getWorkspace().delete(ResourcesPlugin.getWorkspace().getRoot().getProjects(), true, null);
	}

	/** Selects, in the Project Browser, the tree element whose label path is given (project, category, file). */
	protected static Object select(String... labels) throws InterruptedException {
		waitFor("browser item " + String.join("/", labels), () -> item(labels) != null);
		return ui(() -> {
			TreeViewer viewer = browser().getTreeViewer();
			Object data = item(labels).getData();
			viewer.setSelection(new StructuredSelection(data), true);
			page().activate(browser());
			return data;
		});
	}

	/** The tree item at the label path, expanding as it goes; null when absent. Call on the UI thread. */
	protected static TreeItem item(String... labels) {
		TreeViewer viewer = browser().getTreeViewer();
		viewer.expandAll();
		TreeItem[] items = viewer.getTree().getItems();
		TreeItem found = null;
		for (String label : labels) {
			found = null;
			for (TreeItem i : items)
				if (i.getText().equals(label))
					found = i;
			if (found == null)
				return null;
			items = found.getItems();
		}
		return found;
	}

	/** Runs an action on the UI thread without waiting, for actions that open a modal dialog. */
	protected static void async(Runnable r) {
		display().asyncExec(r);
	}

	/** Waits for the shell titled so, types text into its first text field (when text is not null) and presses the button. */
	protected static void answer(String title, String text, String button) throws InterruptedException {
		waitFor("dialog " + title, () -> shell(title) != null);
		ui(() -> {
			Shell shell = shell(title);
			if (text != null)
				((Text) find(shell, Text.class, null)).setText(text);
			Button b = (Button) find(shell, Button.class, button);
			if (!b.isEnabled())
				throw new IllegalStateException("button " + button + " is disabled in " + title);
			b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	protected static Shell shell(String title) {
		for (Shell s : display().getShells())
			if (s.isVisible() && title.equals(s.getText()))
				return s;
		return null;
	}

	/** The first control of that class (and label, for buttons) below the composite. */
	protected static Control find(Composite parent, Class<?> type, String label) {
		for (Control c : allControls(parent))
			if (type.isInstance(c) && (label == null || label.equals(((Button) c).getText())))
				return c;
		return null;
	}

	/** The text of the editor tab showing that file name, starred while the editor is dirty. Call on the UI thread. */
	protected static String tab(String name) {
		for (Control c : allControls(page().getWorkbenchWindow().getShell()))
			if (c instanceof CTabFolder)
				for (CTabItem item : ((CTabFolder) c).getItems())
					if (item.getText().endsWith(name))
						return item.getText();
		return null;
	}

	/** The files of the project that this process holds open. */
	protected static List<String> openFiles(IProject p) throws IOException {
		List<String> list = new ArrayList<>();
		try (Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			fds.forEach(fd -> {
				try {
					list.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException e) {
				}
			});
		}
		list.removeIf(f -> !f.startsWith(p.getLocation().toString()));
		return list;
	}

	protected static List<Control> allControls(Composite parent) {
		List<Control> all = new ArrayList<>();
		collect(parent, all);
		return all;
	}

	private static void collect(Composite parent, List<Control> all) {
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite)
				collect((Composite) c, all);
		}
	}
}
