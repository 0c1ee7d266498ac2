/*
 * Holds one simulation result as TimePoints in step order; getPoints returns the live list that
 * solvers append to.
 */
package org.melroza.bisb.odesolver;

import java.util.ArrayList;
import java.util.List;

public class TimeCourse {

	private List<TimePoint> points;

	public TimeCourse() {
		this.points = new ArrayList<TimePoint>();
	}

	public List<TimePoint> getPoints() {
		return points;
	}

	public void setPoints(List<TimePoint> points) {
		this.points = points;
	}
}
