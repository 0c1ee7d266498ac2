package org.melroza.bisb.importWizards;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The page of the {@link TaskImportWizard}: copies a task definition file into the workspace.
 */
public class TaskImportWizardPage extends FileImportWizardPage
{
	public TaskImportWizardPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection, "Import a task definition file from the local file system into the workspace.",
				new String[] { "*.task" }, "New Task File Name:");
	}

}
