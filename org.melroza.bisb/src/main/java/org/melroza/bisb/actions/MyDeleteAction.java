/*
 * Delete action for the project browser. It reads the current workbench selection, asks the user
 * to confirm with a message tailored to a single selected item, and then removes each selected
 * element from the workspace. Projects are deleted whole, category nodes are emptied by deleting
 * their children one by one, and file nodes are resolved to their underlying resource. Each
 * element is handled in its own call, so one failure shows an error but does not stop the rest.
 */
package org.melroza.bisb.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.melroza.bisb.structure.AFile;
import org.melroza.bisb.structure.DataCategory;
import org.melroza.bisb.structure.ModelsCategory;
import org.melroza.bisb.structure.ProjectScope;
import org.melroza.bisb.structure.TasksCategory;
import org.melroza.bisb.views.ProjectBrowser;

public class MyDeleteAction extends Action {

	IWorkbenchWindow window;
	ProjectBrowser browser;
	
	public MyDeleteAction(IWorkbenchWindow win, ProjectBrowser browser) {
		super("Delete");
		window = win;
		this.browser = browser;
		ISharedImages sharedImages = window.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(
			ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(
			ISharedImages.IMG_TOOL_DELETE_DISABLED));
	}

	/**
	 * Structure nodes are tested before the generic resource case. Each category branch recurses
	 * into every child, so a models category holding three models leads to three calls, each with
	 * its own error handling; the category node itself is never deleted.
	 */
	private void performDelete(Object object) {
		try {
			if (object instanceof ProjectScope) {
				ProjectScope prj = (ProjectScope) object;
				IProject project = prj.getProject();
				// Deleting with force set to true removes the project even if its resources are
				// out of sync with the file system; the null monitor reports no progress.
				ResourcesPlugin.getWorkspace().delete(new IResource[] {project}, true, null);
			} else if (object instanceof ModelsCategory) {
				ModelsCategory models = (ModelsCategory) object;
				Object[] children   = models.getChildren();
				for (int i = 0; i < children.length; i++)
					performDelete(children[i]);
			} else if (object instanceof DataCategory) {
				DataCategory data = (DataCategory) object;
				Object[] children   = data.getChildren();
				for (int i = 0; i < children.length; i++)
					performDelete(children[i]);
			} else if (object instanceof TasksCategory) {
				TasksCategory tasks = (TasksCategory) object;
				Object[] children   = tasks.getChildren();
				for (int i = 0; i < children.length; i++)
					performDelete(children[i]);
			} else if (object instanceof AFile) {
				AFile file = (AFile) object;
				// Recursing with the wrapped file lets the resource branch below do the actual
				// deletion.
				performDelete(file.getFile());
			} else if (object instanceof IResource) { 
				// must be the last case 
				ResourcesPlugin.getWorkspace().delete(new IResource[] {(IResource)object}, true, null);					
			} 
		} catch (Exception e) {
			// Errors are reported per element, so with several failures the user sees one dialog
			// for each.
			MessageDialog.openError(window.getShell(), "Delete a file", "Could not delete: " + e.getMessage());
		}
	}
	public void run() {
		ISelection selection = window.getSelectionService().getSelection();
		// A non-structured selection is replaced by the empty selection, so the cast below always
		// succeeds and the length check then returns without doing anything.
		Object o = StructuredSelection.EMPTY;
		if (selection instanceof IStructuredSelection)
			o = selection;

		Object[] sel = ((IStructuredSelection)o).toArray();
		String message = "Are you sure you want to delete ";
		if (sel.length == 0)
			return;
		
		if (sel.length > 1) {
			message += sel.length + " selected resources?";
		} else {
			if (sel[0] instanceof ProjectScope) {
				ProjectScope prj = (ProjectScope) sel[0];
				message += "whole project \"" + prj.getName() + "\"?";
			} else if (sel[0] instanceof ModelsCategory) {
				ModelsCategory models = (ModelsCategory) sel[0];
				// Category and file nodes expect their parent to be a ProjectScope so the question
				// can name the project.
				message += "all the models in project \"" + 
					((ProjectScope)models.getParent()).getName() + 
					"\"?";
			} else if (sel[0] instanceof DataCategory) {
				DataCategory data = (DataCategory) sel[0];
				message += "all the datasets in project \"" + 
					((ProjectScope)data.getParent()).getName() + 
					"\"?";
			} else if (sel[0] instanceof TasksCategory) {
				TasksCategory tasks = (TasksCategory) sel[0];
				message += "all the tasks in project \"" + 
					((ProjectScope)tasks.getParent()).getName() + 
					"\"?";
			} else if (sel[0] instanceof AFile) {
				AFile file = (AFile) sel[0];
				message += "file \"" + file.getName() + "\" in project \"" + 
					((ProjectScope)file.getParent()).getName() + 
					"\"?";
			}
		}

		MessageDialog dlg = new MessageDialog(window.getShell(), 
				"Delete a file",
				null,
				message,
				MessageDialog.QUESTION,
				new String [] {"Cancel", "Yes, delete"}, 
				0);
		dlg.open();

		// The return code is the index of the pressed button, so only 1, the second button, goes
		// on to delete; Cancel or any other result stops here.
		int choice = dlg.getReturnCode();
		if (choice != 1) return;

		for (int i = 0; i < sel.length; i++)
			performDelete(sel[i]);

		
	}
}
