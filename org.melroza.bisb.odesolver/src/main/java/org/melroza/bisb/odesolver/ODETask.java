/*
 * Callable holding one simulation request: the model XML, end time, point count, progress monitor
 * and a list of FactualChanges. Each call builds a new ODESolver, so the native library check runs
 * again, and then solves with the stored settings.
 */
package org.melroza.bisb.odesolver;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;

public class ODETask implements Callable<TimeCourse> {

	private String modelxml;
	private double to;
	private int points;
	private IProgressMonitor monitor;
	private int priority;
	/**
	 * NativeSolver applies a change only at a step whose time exactly equals the change time,
	 * overriding that named variable's value from then on.
	 */
	private List<FactualChange> changes = new LinkedList<FactualChange>();

	public void addChange(FactualChange change) {
		this.changes.add(change);
	}

	
	public String getModelxml() {
		return modelxml;
	}

	
	public void setModelxml(String modelxml) {
		this.modelxml = modelxml;
	}

	public double getTo() {
		return to;
	}

	
	public int getPriority() {
		return priority;
	}

	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTo(double to) {
		this.to = to;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	
	/**
	 * Returns null when parsing or model creation fails, or when ODESolver fell back to
	 * JavaSolver.
	 */
	public TimeCourse call() throws Exception {
		ODESolver solver = new ODESolver();
		return solver.solve(modelxml, to, points, monitor, changes);
	}

}
