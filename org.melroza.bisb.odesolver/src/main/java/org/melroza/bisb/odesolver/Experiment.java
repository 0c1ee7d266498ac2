package org.melroza.bisb.odesolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.melroza.bisb.dataset.Change;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.IChange;
import org.melroza.bisb.dataset.IInitial;
import org.melroza.bisb.dataset.Initial;
import org.melroza.bisb.dataset.NoiseType;

public class Experiment {

	/**
	 * Orders readouts by time only, so readouts at the same time compare equal whatever their name
	 * or value.
	 */
	private class InternalReadout implements Comparable<InternalReadout> {

		private Double time;

		private String name;

		private Double value;

		public InternalReadout(Double t, String n, Double v) {
			this.time = t;
			this.name = n;
			this.value = v;
		}

		
		public Double getTime() {
			return this.time;
		}

		
		public String getName() {
			return this.name;
		}

		
		public Double getValue() {
			return this.value;
		}

		
		public int compareTo(InternalReadout o) {
			Double anotherTime = o.getTime();
			double diff = this.time - anotherTime;
			// Maps the time difference to 1, 0 or -1 so that sorting gives ascending time.
			return (diff > 0 ? 1 : (diff == 0 ? 0 : -1));
		}

	}

	/**
	 * Dataset is used to describe the kind of noise
	 */
	private Dataset dataset = null;

	/**
	 * Maximum time to run the model
	 */
	private Double maxtime = 0.0;

	/**
	 * How many times to record variable observations
	 */
	private int steps = 0;

	/**
	 * The experimental conditions
	 */
	private List<Object> conditions = new LinkedList<Object>();

	/**
	 * The values used to scan the solution space
	 */
	private List<Double> scanvector;

	/**
	 * List of readouts after addReadout method is invoked
	 */
	private List<InternalReadout> readouts = new ArrayList<InternalReadout>(20);

	/**
	 * The link corresponding to the experiment (URI)
	 */
	private String href;

	private double nse;

	public Dataset getDataset() {
		return this.dataset;
	}

	public void setNoise(double n) {
		this.nse = n;
	}

	public double getNoise() {
		return this.nse;
	}

	
	public String getHref() {
		return this.href;
	}

	
	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * Adds a readout to the list, keeping it sorted by time
	 * 
	 * @param time
	 * @param name
	 * @param value
	 */
	public void addReadout(Double time, String name, Double value) {
		InternalReadout ro = new InternalReadout(time, name, value);
		this.readouts.add(ro);
		// Sorting after every add keeps readouts in ascending time, which the forward search in
		// evaluateLogLikelihood relies on. Collections.sort is stable, so readouts with equal
		// times keep their insertion order.
		Collections.sort(readouts);
	}

	/**
	 * Calculates sum of loglikelihoods
	 * 
	 * @param tc
	 * @param noise
	 */
	public double evaluateLogLikelihood(TimeCourse tc, double noise) {
		double result = 0.0;
		int basis = 0;
		if (tc == null)
			return result;
		else {

			for (TimePoint tp : tc.getPoints()) {
				// The search for each time point starts at basis because both lists go forward in
				// time.
				for (int i = basis; i < this.readouts.size(); i++) {
					// if time is equal then the next point is more appropriate
					// for the search
					if (tp.getTime().equals(this.readouts.get(i).getTime())) {
						List<String> names = tp.getNames();
						List<Double> values = tp.getValues();
						// the model has names some of which are not measured
						for (int j = 0; j < names.size(); j++) {
							// skip unmatching names
							if (!names.get(j).equals(this.readouts.get(i).getName()))
								continue;
							if (this.dataset.getNoise().equals(NoiseType.NORMAL)) {
								result = result
										+ Math.log(Stats.gaussianPDF(values.get(j), noise, this.readouts.get(i)
												.getValue()));
							} else if (this.dataset.getNoise().equals(NoiseType.LOGNORMAL)) {
								result = result
										+ Math.log(Stats.logNormalPDF(Math.log(values.get(j)), noise, this.readouts.get(i)
												.getValue()));
							}
							// Only the first model name that matches the readout is scored.
							break;
						}
						// Records the last matching readout, so the next time point scans from
						// there.
						basis = i;
					}
				}
			}
		}
		return result;
	}

	public void addCondition(Object c) {
		// Objects of any other type are dropped without notice.
		if (c instanceof Change || c instanceof IChange || c instanceof Initial || c instanceof IInitial)
			this.conditions.add(c);
	}

	public List<Object> getConditions() {
		return this.conditions;
	}

	public Double getMaxtime() {
		return this.maxtime;
	}

	public void setMaxtime(Double maxtime) {
		this.maxtime = maxtime;
	}

	public int getSteps() {
		return this.steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	
	public List<Double> getScanvector() {
		return this.scanvector;
	}

	
	public void setScanvector(List<Double> scanvector) {
		this.scanvector = scanvector;
	}

}
