package org.melroza.bisb.odesolver;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Solver backed by a native library. The long values are native handles, and 0 marks failure where
 * it is checked.
 */
public class NativeSolver implements Solver {
	static {
		String OS = System.getProperty("os.name");
		StringTokenizer st = new StringTokenizer(OS," ",false);
		String t = "";
		while (st.hasMoreElements()) t = t + st.nextElement();
		OS = t;
		// Every Windows version maps to the "WindowsXP" library name. XercesLib and libmysbml are
		// loaded first, in this order. A missing library makes loading this class fail.
		if (OS.startsWith("Windows")) {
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
	}

	/**
	 * Parses the SBML model passed via xml string
	 * 
	 * @param modelxml SBML model encoded as string
	 * @return pointer to the parsed model
	 */
	public native long parseSBMLModel(String modelxml);
	
	/**
	 * Gets the error information of the parser
	 * 
	 * @param modelxml
	 */
	public native String getErrors(String modelxml);
	
	/**
	 * Takes the SBML document and returns the underlying model
	 * 
	 * @param hSBMLDoc pointer to the SBML document
	 * @return pointer to the SBML model object
	 */
	public native long getSBMLModel(long hSBMLDoc);

	/**
	 * Takes the model and returns a ODE model
	 * 
	 * @param hModel pointer to the SBML model object
	 * @return pointer to the ODE model
	 */
	public native long createODEModel(long hModel);

	/**
	 * Sets the maximum time and the amount of points in the settings
	 * 
	 * @param hSet
	 * @param TO
	 * @param NP
	 */
	public native void setTime(long hSet, double TO, int NP);

	/**
	 * Creates default settings for CVODE
	 * 
	 * @param to the maximum simulation time
	 * @param nt the number of output points
	 */
	public native long createCVODESetting(double to, int nt);

	/**
	 * Creates an integrator instance by combining the ODE model with parameters
	 * 
	 * @param hOM
	 * @param hSet
	 */
	public native long createIntegratorInstance(long hOM, long hSet);

	/**
	 * Indicates that the running time has reached its maximum
	 * 
	 * @param hII
	 */
	public native boolean integratorInstanceTimeCourseCompleted(long hII);

	/**
	 * Runs one step of the integrator (stores its results in the internal
	 * structures)
	 * 
	 * @param hII
	 */
	public native boolean integratorInstanceOneStep(long hII);

	/**
	 * Helper method for obtaining the time information
	 * 
	 * @param hII
	 * @return CVODE internal structure with the time information
	 */
	public native long getSolverFromIntegratorInstance(long hII);
	
	/**
	 * Helper method for accessing the model retrieval
	 * 
	 * @param hII
	 * @return ODE model from the integrator instance
	 */ 
	public native long getODEModelFromIntegratorInstance(long hII);

	/**
	 * Helper method for accessing the data processed by CVODE
	 * 
	 * @param hII
	 * @return Data structure with the current time and values of ODEs
	 */
	public native long getCVODEDataFromIntegratorInstance(long hII);

	public native long getODEModelDataValueCount(long hODEData);

	public native double getSolverT0(long hSolver);

	public native double getSolverT(long hSolver);

	public native double getSolverTout(long hSolver);

	public native String getODEModelName(long hOM, int element);

	public native double getCVODEDataValue(long hODEData, int element);

	public native void setCVODEDataValue(long hODEData, long hSolver, long hII, int element, double value);

	/**
	 * Free resources from the integrator instance
	 * 
	 * @param hII pointer to the integrator instance
	 */
	public native void reset(long hII);

	/**
	 * Frees SBML model
	 * 
	 * @param hSBMLDoc
	 */
	public native void freeSBMLModel(long hSBMLDoc);

	/**
	 * Frees ODE model
	 * 
	 * @param hOM
	 */
	public native void freeODEModel(long hOM);

	/**
	 * Frees CVODE system
	 * 
	 * @param hSet
	 */
	public native void freeCVODESetting(long hSet);

	/**
	 * Frees Integrator instance
	 * 
	 * @param hII
	 */
	public native void freeIntegratorInstance(long hII);

	/**
	 * Retrieves the name of the document
	 * 
	 * @param hSBMLDoc
	 */
	public native String getDocumentName(long hSBMLDoc);

	/**
	 * Checks if particular species exists
	 * 
	 * @param hModel
	 * @param name The species name
	 * @return true if exists, false otherwise
	 */
	public native boolean speciesExists(long hModel, String name);

	/**
	 * Gets the number of species in the model
	 * 
	 * @param hModel
	 */
	public native int getNumberOfSpecies(long hModel);

	/**
	 * Gets the number of parameters in the model
	 * 
	 * @param hModel
	 */
	public native int getNumberOfParameters(long hModel);

	/**
	 * Gets the number of compartments in the model
	 * 
	 * @param hModel
	 */
	public native int getNumberOfCompartments(long hModel);

	public native String getCompartmentName(long hModel, int index);

	public native double getCompartmentSize(long hModel, int index);

	public native String getParameterName(long hModel, int index);

	public native String getParameterScope(long hModel, int index);

	public native double getParameterValue(long hModel, int index);

	public native String getSpeciesName(long hModel, int index);

	public native double getSpeciesInit(long hModel, int index);

	public native void clearErrors();

	/**
	 * Parses the model and integrates from the solver's start time until the run is complete,
	 * recording one time point per step. Returns null if parsing or ODE model creation fails, or
	 * if a step does not advance time. Returns the points gathered so far on cancel or on any
	 * exception.
	 */
	public TimeCourse solve(String modelxml, double to, int points, IProgressMonitor monitor, List<FactualChange> changes) {
		TimePoint el;
		TimeCourse res = new TimeCourse();
		long hSBMLDoc = 0;
		hSBMLDoc = parseSBMLModel(modelxml);
		try {
			// Nothing else is allocated yet, so only the errors are cleared.
			if (hSBMLDoc == 0) {
				System.out.println("Error while parsing");
				clearErrors();
				return null;
			}
			long hModel = getSBMLModel(hSBMLDoc);
			long hSet = createCVODESetting(to, points);
			long hOM = createODEModel(hModel);
			if (hOM == 0) { freeCVODESetting(hSet); freeSBMLModel(hSBMLDoc); clearErrors(); return null; }
			long hII = createIntegratorInstance(hOM, hSet);
			long hODEData = getCVODEDataFromIntegratorInstance(hII);
			long hSolver = getSolverFromIntegratorInstance(hII);
			
			// Names are read once in solver order, and every time point shares this one list.
			long count = getODEModelDataValueCount(hODEData);
			List<String> variables = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				variables.add(getODEModelName(hOM, i));
			}
			double t0 = getSolverT0(hSolver);
			el = new TimePoint(new Double(t0));
			el.setNames(variables);
			for (int i = 0; i < count; i++) {
				double fvalue = getCVODEDataValue(hODEData, i);
				// A change applies when its time equals the point's time exactly and its name
				// matches. Its value is written into the solver, so later steps continue from it
				// and the recorded point shows it. If several changes match, the last one wins.
				for (FactualChange change : changes)
				{
					if ((change.getTime().doubleValue() == t0) &&
							change.getName().equals(getODEModelName(hOM, i))) {
						fvalue = change.getValue();
						setCVODEDataValue(hODEData, hSolver, hII, i, fvalue);
					}
				}
				el.getValues().add(new Double(fvalue));
			}
			res.getPoints().add(el);
			double oldt=getSolverT(hSolver);
			while (!integratorInstanceTimeCourseCompleted(hII)) { 
				integratorInstanceOneStep(hII);
				double t = getSolverT(hSolver);
				// A step that leaves the time unchanged ends the run. All native objects are freed
				// and null is returned instead of a partial course.
				if (oldt==t) {
					freeCVODESetting(hSet);
					freeIntegratorInstance(hII);
					freeODEModel(hOM);
					freeSBMLModel(hSBMLDoc);
					clearErrors();
					return null;
				}
				oldt=t;
				el = new TimePoint(new Double(t));
				el.setNames(variables);
				for (int i = 0; i < count; i++) {
					double fvalue = getCVODEDataValue(hODEData, i);
					for (FactualChange change : changes)
					{
						if ((change.getTime().doubleValue() == t) &&
								change.getName().equals(getODEModelName(hOM, i))) {
							fvalue = change.getValue();
							setCVODEDataValue(hODEData, hSolver, hII, i, fvalue);
						}
					}
					el.getValues().add(new Double(fvalue));
				}
				res.getPoints().add(el);
				// Cancelling stops integration after the current step. The native objects are
				// still freed below, and the points so far are returned.
				if (monitor.isCanceled())
				{ clearErrors(); break; }
				// One unit of work is reported per integration step.
				monitor.worked(1);
			}
			freeCVODESetting(hSet);
			freeIntegratorInstance(hII);
			freeODEModel(hOM);
			freeSBMLModel(hSBMLDoc);
		}
		catch (Exception e) {
		// Any exception returns the points gathered so far.
		return res; }
		return res;
	}

	/**
	 * Runs an integrator the caller built and still owns, and frees nothing. A step that does not
	 * advance time ends the run with the points so far instead of null. Cancelling returns early.
	 */
	public TimeCourse solve(long hOM, long hSet, long hII, IProgressMonitor monitor, List<FactualChange> changes) {
		TimePoint el;
		long hODEData = getCVODEDataFromIntegratorInstance(hII);
		TimeCourse res = new TimeCourse();
		long hSolver = getSolverFromIntegratorInstance(hII);
		long count = getODEModelDataValueCount(hODEData);
		List<String> variables = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			variables.add(getODEModelName(hOM, i));
		}
		double t0 = getSolverT0(hSolver);
		el = new TimePoint(new Double(t0));
		el.setNames(variables);
		for (int i = 0; i < count; i++) {
			double fvalue = getCVODEDataValue(hODEData, i);
			for (FactualChange change : changes)
			{
				if ((change.getTime().doubleValue() == t0) &&
						change.getName().equals(getODEModelName(hOM, i))) {
					fvalue = change.getValue();
					setCVODEDataValue(hODEData, hSolver, hII, i, fvalue);
				}
			}
			el.getValues().add(new Double(fvalue));
		}
		res.getPoints().add(el);
		double oldt=getSolverT(hSolver);
		while (!integratorInstanceTimeCourseCompleted(hII)) {
			integratorInstanceOneStep(hII);
			double t = getSolverT(hSolver);
			if (oldt==t) {
				clearErrors();
				break;
			}
			oldt=t;
			el = new TimePoint(new Double(t));
			el.setNames(variables);
			for (int i = 0; i < count; i++) {
				double fvalue = getCVODEDataValue(hODEData, i);
				for (FactualChange change : changes)
				{
					if ((change.getTime().doubleValue() == t) &&
							change.getName().equals(getODEModelName(hOM, i))) {
						fvalue = change.getValue();
						setCVODEDataValue(hODEData, hSolver, hII, i, fvalue);
					}
				}
				el.getValues().add(new Double(fvalue));
			}
			res.getPoints().add(el);
			if (monitor.isCanceled())
				return res;
		}
		return res;
	}
}
