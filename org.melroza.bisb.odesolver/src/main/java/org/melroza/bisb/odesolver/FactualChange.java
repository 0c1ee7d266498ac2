package org.melroza.bisb.odesolver;

/**
 * Sets the variable name to value when the solver reaches time. The solver compares the time
 * with the point's time exactly, so it must be one of the output times.
 */
public class FactualChange {

	private String name;

	private Double time;

	private double value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getTime() {
		return time;
	}

	public void setTime(Double time) {
		this.time = time;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
