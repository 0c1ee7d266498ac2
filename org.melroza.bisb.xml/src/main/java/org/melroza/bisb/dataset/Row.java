package org.melroza.bisb.dataset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One row of the data table, one element per column. The elements keep the order in which they
 * were added; each carries its own column index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Row", propOrder = {
    "element"
})
public class Row {

    @XmlElement(required = true)
    protected List<Element> element;

    // Returns the live list, created on first use. There is no setter, so callers add and remove
    // elements on it directly.
    public List<Element> getElement() {
        if (element == null) {
            element = new ArrayList<Element>();
        }
        return this.element;
    }

}
