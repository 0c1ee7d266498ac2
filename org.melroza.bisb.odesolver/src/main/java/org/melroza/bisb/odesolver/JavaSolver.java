/*
 * Fallback Solver that ODESolver picks when native loading fails; solve ignores every argument and
 * always returns null.
 */
package org.melroza.bisb.odesolver;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class JavaSolver implements Solver {

	public JavaSolver() {
		super();
	}

	public TimeCourse solve(String modelxml, double to, int points,
			IProgressMonitor monitor, List<FactualChange> changes) {
		return null;
	}

}
