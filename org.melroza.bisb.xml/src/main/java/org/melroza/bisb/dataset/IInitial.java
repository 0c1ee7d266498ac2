/*
 * Links a species name to a column index through two required attributes; it has the same fields
 * as IChange, minus the time.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IInitial")
public class IInitial {

    @XmlAttribute(required = true)
    protected String species;
    /**
     * Plain int, so an unset column reads 0 rather than null.
     */
    @XmlAttribute(required = true)
    protected int col;

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String value) {
        this.species = value;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int value) {
        this.col = value;
    }
    
}
