/*
 * Common contract for simulating an SBML model string up to time to, returning a TimeCourse or
 * null.
 */
package org.melroza.bisb.odesolver;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Solver {

	public TimeCourse solve(String modelxml, double to, int points,
			IProgressMonitor monitor, List<FactualChange> changes);

}
