/*
 * Identifies a task's algorithm by a required id attribute and holds any number of parameter
 * children; the parameter list is created on first access and returned live for callers to fill.
 */
package org.melroza.bisb.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Algorithm", propOrder = {
    "parameter"
})
public class Algorithm {

    protected List<Parameter> parameter;
    @XmlAttribute(required = true)
    protected String id;

    public List<Parameter> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<Parameter>();
        }
        return this.parameter;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
