/*
 * Holds a table of numeric data: a required cols attribute and a list of row elements, built
 * lazily by its getter.
 */
package org.melroza.bisb.dataset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Data", propOrder = {
    "row"
})
public class Data {

    @XmlElement(required = true)
    protected List<Row> row;
    @XmlAttribute(required = true)
    protected int cols;

    // Creates the list on first call, so an absent row element reads as an empty list; the same
    // list object is the one marshalled.
    public List<Row> getRow() {
        if (row == null) {
            row = new ArrayList<Row>();
        }
        return this.row;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int value) {
        this.cols = value;
    }

}
