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
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.melroza.bisb.Activator;

/**
 * Creates an empty task file in the root of the project selected in the window and opens it.
 */
public class NewTaskAction extends Action {

	private static final String SUFFIX = ".task";

	/**
	 * The smallest task that the task editor opens; the editor then adds the algorithm's
	 * parameters and a result, so the new file opens modified.
	 */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<task xmlns=\"http://bisb.melroza.org/tasks\" type=\"Parameter Inference\" mergenoise=\"false\" name=\"New task\">\n"
			+ "    <algorithm id=\"Metropolis-Hastings\"/>\n"
			+ "</task>\n";

	public NewTaskAction() {
		super("Task");
		setImageDescriptor(Activator.getImageDescriptor("icons/task.gif"));
	}

	/**
	 * The project is found as in {@link NewDatasetAction}. Without one a message is shown and
	 * nothing is created.
	 */
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		final IProject project = NewDatasetAction.selectedProject(window.getSelectionService().getSelection());
		if (project == null || !project.isAccessible()) {
			MessageDialog.openInformation(window.getShell(), "New Task",
					"Select an open project in the Project Browser first.");
			return;
		}
		InputDialog dialog = new InputDialog(window.getShell(), "New Task",
				"Name of the new task in project \"" + project.getName() + "\":", "",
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
			MessageDialog.openError(window.getShell(), "New Task",
					"Could not create \"" + file.getName() + "\": " + e.getMessage());
		}
	}

	/** The name as typed, trimmed, with the suffix appended when missing. */
	private static String fileName(String text) {
		String name = text.trim();
		return name.endsWith(SUFFIX) ? name : name + SUFFIX;
	}

}
