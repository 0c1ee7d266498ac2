/*
 * Refers to a dataset by an optional href attribute; it is a separate type from the dataset
 * package's Dataset and carries no data itself.
 */
package org.melroza.bisb.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dataset")
public class Dataset {

    @XmlAttribute
    protected String href;

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
