/*
 * Holds one indexed numeric value from two required attributes, index and value; both are
 * primitives, so an object that was never given them reads 0 and 0.0.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Element")
public class Element {

    @XmlAttribute(required = true)
    protected int index;
    @XmlAttribute(required = true)
    protected double value;

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

}
