/*
 * Keeps one SBML model loaded in native memory so it can be run again and again for scoring. The
 * constructor parses the XML, builds the ODE model, CVODE settings and integrator instance, and
 * maps each variable name to its index. A run is prepared with setTime, which rebuilds the
 * integrator and clears changes, then setExperiment, setMonitor and addChange or setValue. call
 * then solves through NativeSolver and returns the experiment's log-likelihood, and finalize frees
 * the native handles.
 */
package org.melroza.bisb.odesolver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ODEModel {
	private long hODEModel;
	private long hSBMLDoc;
	/**
	 * Constructing NativeSolver runs its static block, which loads the native libraries before any
	 * handle is made.
	 */
	private NativeSolver NIB = new NativeSolver();
	private double to;
	private int points;
	private IProgressMonitor monitor;
	private List<FactualChange> changes = new LinkedList<FactualChange>();
	private long hSet;
	private long hII;
	private long hODEData;
	/**
	 * Filled once in the constructor; setValue uses it to turn a variable name into its position
	 * in the CVODE data.
	 */
	private Map<String, Integer> index;
	private Experiment experiment;

	public ODEModel(String modelxml) {
		if (NIB!=null) {
		hSBMLDoc = NIB.parseSBMLModel(modelxml);
		if (hSBMLDoc != 0) {
			long hModel = NIB.getSBMLModel(hSBMLDoc);
			this.hODEModel = NIB.createODEModel(hModel);
			// Settings start at time 100.0 with 10 points until setTime is called. If ODE model
			// creation fails, the constructor throws; finalize frees hSet and the document.
			this.hSet = NIB.createCVODESetting(100.0,10);
			if (this.hODEModel == 0) { throw new IllegalArgumentException("Error while creating the ODE model"); }
			this.hII = NIB.createIntegratorInstance(this.hODEModel, this.hSet);
			this.hODEData = NIB.getCVODEDataFromIntegratorInstance(this.hII);
			int vars = (int) NIB.getODEModelDataValueCount(this.hODEData);
			this.index = new HashMap<String, Integer>(vars);
			for (int i =0; i<vars; i++) {
				String name = NIB.getODEModelName(hODEModel, i);
				this.index.put(name, i);
			}
		} else {
			throw new IllegalArgumentException("Error while parsing");
		}
	}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (hSet != 0) 
			NIB.freeCVODESetting(hSet);
		if (hII != 0)
			NIB.freeIntegratorInstance(hII);
		if (hODEModel != 0)
			NIB.freeODEModel(hODEModel);
		if (hSBMLDoc !=  0)
			NIB.freeSBMLModel(hSBMLDoc);
		super.finalize();
	}
	

	/**
	 * Needs setExperiment first, and a monitor as well, since the native solve loop calls
	 * monitor.isCanceled after each step.
	 */
	public Double call(double noise) throws Exception {
		TimeCourse tc = NIB.solve(hODEModel, hSet, hII, monitor, changes);
		if (tc == null) { return Double.NEGATIVE_INFINITY; }
		else
		return experiment.evaluateLogLikelihood(tc, noise);
	}

	public void addChange(FactualChange change) {
		this.changes.add(change);
	}
	
	public void setValue(String name, double value) {
		long hSolver = NIB.getSolverFromIntegratorInstance(hII);
		// A name absent from index leaves ii null, and unboxing it throws NullPointerException.
		Integer ii = index.get(name);
		NIB.setCVODEDataValue(hODEData, hSolver, hII, ii, value);
	}
	
	public void reset() {
		if ((NIB!=null) && (hII!=0)) { 
			NIB.freeIntegratorInstance(hII); 
			// hODEData belongs to the old instance, so it is fetched again from the new one.
			this.hII = NIB.createIntegratorInstance(this.hODEModel, this.hSet);
			this.hODEData = NIB.getCVODEDataFromIntegratorInstance(this.hII);
		}
		if (changes != null) {
			changes.clear();
		}
	}

	public void setTime(double to, int points) {
		this.to = to;
		this.points = points;
		NIB.setTime(this.hSet, to, points);
		// Every job starts here, so the changes of an earlier job (another experiment) are dropped.
		changes.clear();
		// The integrator is rebuilt so that it picks up the new end time and point count from
		// hSet.
		NIB.freeIntegratorInstance(this.hII); 
		this.hII = NIB.createIntegratorInstance(this.hODEModel, this.hSet);
		this.hODEData = NIB.getCVODEDataFromIntegratorInstance(this.hII);
	}
	
	public double getTo() {
		return this.to;
	}
	
	public int getPoints() {
		return this.points;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}
	
	public void setExperiment(Experiment e) {
		this.experiment = e;
	}
}
