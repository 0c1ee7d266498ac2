package org.melroza.bisb.importWizards;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The page of the {@link PriorImportWizard}: copies a prior file into the workspace.
 */
public class PriorImportWizardPage extends FileImportWizardPage
{
	public PriorImportWizardPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection, "Import a prior file from the local file system into the workspace.",
				new String[] { "*.prior" }, "New Prior File Name:");
	}

}
