/*
 * Pairs a species name with a numeric value, both required attributes. It uses the same species
 * name as IInitial but holds a number where IInitial holds a column.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Initial")
public class Initial {

    @XmlAttribute(required = true)
    protected String species;
    @XmlAttribute(required = true)
    protected double value;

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

}
