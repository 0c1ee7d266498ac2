/*
 * Maps dataset columns through four repeated child lists: initial, change, time and readout, read
 * in that document order. Each getter creates its list on first use and returns the live list, so
 * callers build an interpretation by adding to these lists. There are no setters.
 */
package org.melroza.bisb.dataset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Interpretation", propOrder = {
    "initial",
    "change",
    "time",
    "readout"
})
public class Interpretation {

    protected List<IInitial> initial;
    protected List<IChange> change;
    protected List<ITime> time;
    protected List<IReadout> readout;

    public List<IInitial> getInitial() {
        if (initial == null) {
            initial = new ArrayList<IInitial>();
        }
        return this.initial;
    }

    public List<IChange> getChange() {
        if (change == null) {
            change = new ArrayList<IChange>();
        }
        return this.change;
    }

    // Any number of time entries is allowed, including none.
    public List<ITime> getTime() {
        if (time == null) {
            time = new ArrayList<ITime>();
        }
        return this.time;
    }

    public List<IReadout> getReadout() {
        if (readout == null) {
            readout = new ArrayList<IReadout>();
        }
        return this.readout;
    }

}
