/*
 * Holds the initial and change entries of a dataset condition, read from the XML in that order;
 * each list is created on first access and returned live, so callers fill it by adding to the
 * list.
 */
package org.melroza.bisb.dataset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Condition", propOrder = {
    "initial",
    "change"
})
public class Condition {

    protected List<Initial> initial;
    protected List<Change> change;

    // Always returns a list, empty when no initial elements were read, and never null.
    public List<Initial> getInitial() {
        if (initial == null) {
            initial = new ArrayList<Initial>();
        }
        return this.initial;
    }

    public List<Change> getChange() {
        if (change == null) {
            change = new ArrayList<Change>();
        }
        return this.change;
    }

}
