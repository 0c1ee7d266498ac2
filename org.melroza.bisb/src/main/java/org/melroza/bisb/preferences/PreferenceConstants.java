package org.melroza.bisb.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants
{
	/**
	 * The store key is this string value; changing it orphans values already saved.
	 */
	public static final String P_NUMBEROFSOLVERS = "pathPreference";

}
