package org.melroza.bisb.algorithms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A plot offered by an algorithm, read from a <code>plot</code> element of the algorithms
 * extension point (attributes id and name, <code>parameter</code> children).
 */
public class AlgorithmPlot {

	private static final String ATT_ID = "id"; //$NON-NLS-1$

	private static final String ATT_NAME = "name"; //$NON-NLS-1$

	private static final String ELM_PARAMETERS = "parameter"; //$NON-NLS-1$

	private final String id;

	private final String name;

	private final List<AlgorithmParameter> parameters = new ArrayList<AlgorithmParameter>(2);

	/**
	 * A missing name falls back to the id. Parameters keep their declaration order.
	 */
	public AlgorithmPlot(IConfigurationElement configElement) {
		id = configElement.getAttribute(ATT_ID);
		String n = configElement.getAttribute(ATT_NAME);
		name = n != null ? n : id;
		IConfigurationElement[] params = configElement.getChildren(ELM_PARAMETERS);
		if (params != null)
			for (int i = 0; i < params.length; i++)
				parameters.add(new AlgorithmParameter(params[i]));
	}

	public String getId() {
		return id;
	}

	/** The title of the plot's group. */
	public String getName() {
		return name;
	}

	/** The plot's parameters; empty, never null, for a plot without controls. */
	public List<AlgorithmParameter> getParameters() {
		return parameters;
	}

}
