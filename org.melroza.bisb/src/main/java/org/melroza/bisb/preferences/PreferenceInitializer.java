package org.melroza.bisb.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.melroza.bisb.Activator;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{

	/**
	 * One solver per available processor, at least one; Activator sizes its ODE queue with it.
	 */
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.P_NUMBEROFSOLVERS,
				Math.max(1, Runtime.getRuntime().availableProcessors()));
	}

}
