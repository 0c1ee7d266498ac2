package org.melroza.bisb.actions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.melroza.bisb.Activator;
import org.melroza.bisb.structure.Category;
import org.melroza.bisb.structure.ProjectScope;

/**
 * Creates an empty dataset (or, as {@link NewTaskAction}, task) file in the root of the project selected in the window and opens it.
 */
public class NewDatasetAction extends Action {

	/** The smallest dataset that the data editor opens without repairs. */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<dataset xmlns=\"http://bisb.melroza.org/dataset\" name=\"New dataset\" noise=\"normal\">\n"
			+ "    <data cols=\"0\"/>\n"
			+ "    <condition/>\n"
			+ "    <interpretation/>\n"
			+ "</dataset>\n";

	private final String suffix;
	private final String content;

	public NewDatasetAction() {
		this("Dataset", "icons/dataf.gif", ".data", CONTENT);
	}

	/** For {@link NewTaskAction}: the same job for another kind of file. */
	protected NewDatasetAction(String kind, String icon, String suffix, String content) {
		super(kind);
		setImageDescriptor(Activator.getImageDescriptor(icon));
		this.suffix = suffix;
		this.content = content;
	}

	/**
	 * The project is that of the first selected element: a project, a category or file of one, or
	 * a workspace resource. Without one a message is shown and nothing is created.
	 */
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		String title = "New " + getText();
		final IProject project = selectedProject(window.getSelectionService().getSelection());
		if (project == null || !project.isAccessible()) {
			MessageDialog.openInformation(window.getShell(), title,
					"Select an open project in the Project Browser first.");
			return;
		}
		InputDialog dialog = new InputDialog(window.getShell(), title,
				"Name of the new " + getText().toLowerCase() + " in project \"" + project.getName() + "\":", "",
				new IInputValidator() {
					public String isValid(String newText) {
						if (newText.trim().length() == 0)
							return "Enter a name.";
						String name = fileName(newText);
						IStatus status = ResourcesPlugin.getWorkspace().validateName(name, IResource.FILE);
						if (!status.isOK())
							return status.getMessage();
						if (project.getFile(name).exists())
							return "A file named \"" + name + "\" already exists in this project.";
						return null;
					}
				});
		if (dialog.open() != Window.OK)
			return;
		IFile file = project.getFile(fileName(dialog.getValue()));
		try {
			// Not forced: a file of that name left on disk outside the workspace is not overwritten.
			file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), false, null);
			IDE.openEditor(window.getActivePage(), file);
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), title,
					"Could not create \"" + file.getName() + "\": " + e.getMessage());
		}
	}

	/** The name as typed, trimmed, with the suffix appended when missing. */
	private String fileName(String text) {
		String name = text.trim();
		return name.endsWith(suffix) ? name : name + suffix;
	}

	/** Returns null when the first selected element belongs to no project. */
	static IProject selectedProject(ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return null;
		Object o = ((IStructuredSelection) selection).getFirstElement();
		if (o instanceof IResource)
			return ((IResource) o).getProject();
		// A category's or file's parent is its project; the workspace's parent is itself.
		if (o instanceof Category && !(o instanceof ProjectScope))
			o = ((Category) o).getParent();
		if (o instanceof ProjectScope)
			return ((ProjectScope) o).getProject();
		return null;
	}

}
