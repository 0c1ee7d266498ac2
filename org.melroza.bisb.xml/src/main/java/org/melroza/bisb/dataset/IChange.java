/*
 * Links a species name and a time to a column index through three required attributes.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IChange")
public class IChange {

    @XmlAttribute(required = true)
    protected String species;
    @XmlAttribute(required = true)
    protected int col;
    /**
     * Primitive double, so an object never given a time reads 0.0, which looks the same as an
     * explicit time of zero.
     */
    @XmlAttribute(required = true)
    protected double time;

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String value) {
        this.species = value;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int value) {
        this.col = value;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double value) {
        this.time = value;
    }

}
