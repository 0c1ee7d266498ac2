/*
 * Refers to a model by its one attribute, href, marked required; a Model built in code holds null
 * until setHref is called.
 */
package org.melroza.bisb.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Model")
public class Model {

    @XmlAttribute(required = true)
    protected String href;

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
