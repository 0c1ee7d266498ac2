/*
 * Holds the content of a dataset document: optional data, condition and interpretation children in
 * that order, a required noise attribute and an optional name. ObjectFactory wraps it as the
 * dataset root element. The children have plain getters and setters with no defaults, so each
 * returns null until set or read.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dataset", propOrder = {
    "data",
    "condition",
    "interpretation"
})
public class Dataset {

    protected Data data;
    protected Condition condition;
    protected Interpretation interpretation;
    // Unmarshalling turns the attribute text into a NoiseType constant by matching the enum's
    // XmlEnumValue names.
    @XmlAttribute(required = true)
    protected NoiseType noise;
    @XmlAttribute
    protected String name;

    public Data getData() {
        return data;
    }

    public void setData(Data value) {
        this.data = value;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition value) {
        this.condition = value;
    }

    public Interpretation getInterpretation() {
        return interpretation;
    }

    public void setInterpretation(Interpretation value) {
        this.interpretation = value;
    }

    public NoiseType getNoise() {
        return noise;
    }

    public void setNoise(NoiseType value) {
        this.noise = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
