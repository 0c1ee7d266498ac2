package org.melroza.bisb.algorithms;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A parameter of an algorithm or of one of its plots, read from a <code>parameter</code> element
 * of the algorithms extension point (attributes id, name, class and default).
 */
public class AlgorithmParameter {

	private static final String ATT_ID = "id"; //$NON-NLS-1$

	private static final String ATT_NAME = "name"; //$NON-NLS-1$

	private static final String ATT_CLASS = "class"; //$NON-NLS-1$

	private static final String ATT_DEFAULT = "default"; //$NON-NLS-1$

	private final String id;

	private final String name;

	private final String className;

	private String currentValue;

	/**
	 * A missing name falls back to the id, a missing class to java.lang.String and a missing
	 * default to the empty string, so none of the getters returns null for a declared id.
	 */
	public AlgorithmParameter(IConfigurationElement configElement) {
		id = configElement.getAttribute(ATT_ID);
		String n = configElement.getAttribute(ATT_NAME);
		name = n != null ? n : id;
		String c = configElement.getAttribute(ATT_CLASS);
		className = c != null ? c : "java.lang.String";
		String d = configElement.getAttribute(ATT_DEFAULT);
		currentValue = d != null ? d : "";
	}

	public String getId() {
		return id;
	}

	/** The label shown beside the parameter's control. */
	public String getName() {
		return name;
	}

	/** The declared value class, e.g. java.lang.Integer, java.lang.Boolean or java.lang.Enum. */
	public String getClassName() {
		return className;
	}

	/** Starts as the declared default; never null. */
	public String getCurrentValue() {
		return currentValue;
	}

	/** A null value is stored as the empty string. */
	public void setCurrentValue(String value) {
		currentValue = value != null ? value : "";
	}

}
