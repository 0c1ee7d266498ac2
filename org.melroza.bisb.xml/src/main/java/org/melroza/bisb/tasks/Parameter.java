package org.melroza.bisb.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An algorithm parameter: the id is an attribute and the value is the element text, kept as a
 * plain string. Converting it to a number or a flag is left to the algorithm.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", propOrder = {
    "value"
})
public class Parameter {

    @XmlValue
    protected String value;
    @XmlAttribute(required = true)
    protected String id;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
