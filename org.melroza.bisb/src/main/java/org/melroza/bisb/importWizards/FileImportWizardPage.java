package org.melroza.bisb.importWizards;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * A new-file page whose content is copied from a file chosen on the local file system. The
 * chosen file's name becomes the proposed name of the new file.
 */
public abstract class FileImportWizardPage extends WizardNewFileCreationPage
{
	private final String[] extensions;
	private final String newFileLabel;
	private FileFieldEditor editor;

	/**
	 * @param extensions the filters of the file dialog, e.g. "*.xml;*.sbml"
	 * @param newFileLabel the label of the new file's name field
	 */
	protected FileImportWizardPage(String pageName, IStructuredSelection selection,
			String description, String[] extensions, String newFileLabel)
	{
		super(pageName, selection);
		setTitle(pageName);
		setDescription(description);
		this.extensions = extensions;
		this.newFileLabel = newFileLabel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createAdvancedControls(org.eclipse.swt.widgets.Composite)
	 */
	protected void createAdvancedControls(Composite parent)
	{
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		fileSelectionArea.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL));
		GridLayout fileSelectionLayout = new GridLayout();
		fileSelectionLayout.numColumns = 3;
		fileSelectionLayout.makeColumnsEqualWidth = false;
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		editor = new FileFieldEditor("fileSelect", "Select File:", fileSelectionArea);
		editor.getTextControl(fileSelectionArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				// An empty path has no last segment and leaves the name as it is.
				String name = new Path(editor.getStringValue()).lastSegment();
				if(name != null) setFileName(name);
				setPageComplete(validatePage());
			}
		});
		editor.setFileExtensions(extensions);
		fileSelectionArea.moveAbove(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createLinkTarget()
	 */
	protected void createLinkTarget()
	{
	}

	/**
	 * Besides the new file's name and folder, "Select File:" must name an existing file.
	 */
	protected boolean validatePage()
	{
		if(!super.validatePage()) return false;
		if(editor == null || !new File(editor.getStringValue()).isFile()) {
			setErrorMessage("Select an existing file to import.");
			return false;
		}
		return true;
	}

	/**
	 * The chosen file's content (validatePage has found it on disk); null when it cannot be read.
	 */
	protected InputStream getInitialContents()
	{
		try {
			return new FileInputStream(editor.getStringValue());
		} catch(Exception e) {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#getNewFileLabel()
	 */
	protected String getNewFileLabel()
	{
		return newFileLabel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validateLinkedResource()
	 */
	protected IStatus validateLinkedResource()
	{
		return Status.OK_STATUS;
	}

}
