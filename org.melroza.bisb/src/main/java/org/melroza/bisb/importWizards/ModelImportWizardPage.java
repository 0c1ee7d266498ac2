package org.melroza.bisb.importWizards;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The page of the {@link ModelImportWizard}: copies an SBML model file into the workspace.
 */
public class ModelImportWizardPage extends FileImportWizardPage
{
	public ModelImportWizardPage(String pageName, IStructuredSelection selection)
	{
		super(pageName, selection, "Import an SBML model file from the local file system into the workspace.",
				new String[] { "*.xml;*.sbml" }, "New Model File Name:");
	}

}
