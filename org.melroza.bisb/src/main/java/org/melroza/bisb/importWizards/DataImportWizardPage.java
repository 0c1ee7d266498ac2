package org.melroza.bisb.importWizards;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The page of the {@link DataImportWizard}: copies a data file into the workspace.
 */
public class DataImportWizardPage extends FileImportWizardPage
{
	public DataImportWizardPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection, "Import a data file from the local file system into the workspace.",
				new String[] { "*.data" }, "New Data File Name:");
	}

}
