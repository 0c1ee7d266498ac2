package org.melroza.bisb.odesolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of all model variables at one time. Values are parallel to names (same index); the
 * names list is usually shared by all points of one course.
 */
public class TimePoint {

	private Double time;

	private List<String> names;

	private List<Double> values;

	/**
	 * Starts with an empty value list, which the solver fills in name order.
	 */
	public TimePoint(Double time) {
		this.time = time;
		this.values = new ArrayList<Double>();
	}

	public Double getTime() {
		return time;
	}

	public List<String> getNames() {
		return names;
	}

	/**
	 * The list is stored as it is, not copied.
	 */
	public void setNames(List<String> names) {
		this.names = names;
	}

	public List<Double> getValues() {
		return values;
	}
}
