package org.melroza.bisb.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.melroza.bisb.Activator;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class SamplePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage
{

	public SamplePreferencePage()
	{
		// GRID lays each field editor out in grid rows.
		super(GRID);
		// Values are saved to the plug-in's own store, so other code reads them through Activator.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Preferences for BioBayes");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	public void createFieldEditors()
	{
		IntegerFieldEditor ed = new IntegerFieldEditor(PreferenceConstants.P_NUMBEROFSOLVERS,
				"Number of parallel local solvers:", getFieldEditorParent());
		ed.setEmptyStringAllowed(false);
		// Both bounds are inclusive; an empty or out-of-range entry marks the page invalid and
		// blocks saving.
		ed.setValidRange(1, 512);
		addField(ed);

	}

	/**
	 * Nothing to set up; the store is assigned in the constructor.
	 */
	public void init(IWorkbench workbench)
	{
	}

}
