package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Sets a species to a fixed value at a given time. value and time are primitives, so a missing
 * attribute reads as 0.0.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Change")
public class Change {

    @XmlAttribute(required = true)
    protected String species;
    @XmlAttribute(required = true)
    protected double value;
    @XmlAttribute(required = true)
    protected double time;

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String value) {
        this.species = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double value) {
        this.time = value;
    }

}
