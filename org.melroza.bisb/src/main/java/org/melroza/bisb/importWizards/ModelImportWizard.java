package org.melroza.bisb.importWizards;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This class provides the functionality for a wizard for importing SBML
 * model files.
 * 
 */
public class ModelImportWizard extends Wizard implements IImportWizard
{
	/**
	 * Created in init, so init must run before addPages adds it.
	 */
	ModelImportWizardPage mainPage;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish()
	{
		// A null file means nothing was imported; returning false keeps the wizard open.
		IFile result = mainPage.createNewFile();
		if(result == null) return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui. IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		setWindowTitle("SBML Model Import Wizard");
		setNeedsProgressMonitor(true);
		// The page receives the workbench selection; addPages adds this same instance.
		mainPage = new ModelImportWizardPage("Import SBML Model", selection);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages()
	{
		super.addPages();
		addPage(mainPage);
	}

}
