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
 * Creates an empty dataset file in the root of the project selected in the window and opens it.
 */
public class NewDatasetAction extends Action {

	private static final String SUFFIX = ".data";

	/** The smallest dataset that the data editor opens without repairs. */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<dataset xmlns=\"http://bisb.melroza.org/dataset\" name=\"New dataset\" noise=\"normal\">\n"
			+ "    <data cols=\"0\"/>\n"
			+ "    <condition/>\n"
			+ "    <interpretation/>\n"
			+ "</dataset>\n";

	public NewDatasetAction() {
		super("Dataset");
		setImageDescriptor(Activator.getImageDescriptor("icons/dataf.gif"));
	}

	/**
	 * The project is that of the first selected element: a project, a category or file of one, or
	 * a workspace resource. Without one a message is shown and nothing is created.
	 */
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		final IProject project = selectedProject(window.getSelectionService().getSelection());
		if (project == null || !project.isAccessible()) {
			MessageDialog.openInformation(window.getShell(), "New Dataset",
					"Select an open project in the Project Browser first.");
			return;
		}
		InputDialog dialog = new InputDialog(window.getShell(), "New Dataset",
				"Name of the new dataset in project \"" + project.getName() + "\":", "",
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
			file.create(new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.UTF_8)), false, null);
			IDE.openEditor(window.getActivePage(), file);
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "New Dataset",
					"Could not create \"" + file.getName() + "\": " + e.getMessage());
		}
	}

	/** The name as typed, trimmed, with the suffix appended when missing. */
	private static String fileName(String text) {
		String name = text.trim();
		return name.endsWith(SUFFIX) ? name : name + SUFFIX;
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
