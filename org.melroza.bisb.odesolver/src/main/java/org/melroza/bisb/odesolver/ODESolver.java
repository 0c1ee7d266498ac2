/*
 * Chooses a Solver once, at construction, and forwards solve to it. It builds a library name from
 * the OS name with spaces removed plus the architecture, and on Windows it loads two dependency
 * libraries first. Any Error or Exception while loading selects JavaSolver; otherwise NativeSolver
 * is used.
 */
package org.melroza.bisb.odesolver;

import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;

public class ODESolver implements Solver {
	
	private Solver sol;

	public String removeSpaces(String s) {
	  StringTokenizer st = new StringTokenizer(s," ",false);
	  String t="";
	  while (st.hasMoreElements()) t += st.nextElement();
	  return t; 
	} 
	
	public ODESolver() {
		try {
			String OS = System.getProperty("os.name");
			OS = removeSpaces(OS);
			// For example, os.name "Windows 10" becomes "Windows10", which starts with "Win", so
			// the name becomes "odesolver-WindowsXP-" followed by os.arch.
			if (OS.startsWith("Win")) {
					OS = "WindowsXP";
					String libname = "odesolver-" + OS + "-" + System.getProperty("os.arch");
					System.loadLibrary("XercesLib");
					System.loadLibrary("libmysbml");
					System.loadLibrary(libname);
			}
			else {
				String libname = "odesolver-" + OS + "-" + System.getProperty("os.arch");
				System.loadLibrary(libname);
			}
		} catch (final Error e) { e.printStackTrace();
		  // A missing library makes loadLibrary throw UnsatisfiedLinkError, an Error, so this
		  // branch is what triggers the fallback.
		  sol = new JavaSolver(); return; }
		catch (final Exception e) {
			sol = new JavaSolver(); return;
		}
		sol = new NativeSolver();
	}
	
	public TimeCourse solve(String modelxml, double to, int points,
			IProgressMonitor monitor, List<FactualChange> changes) {
		return sol.solve(modelxml, to, points, monitor, changes);
	}
	
}
