/*
 * Holds only a column index from one required attribute; as an int it reads 0 until it is set.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ITime")
public class ITime {

    @XmlAttribute(required = true)
    protected int col;

    public int getCol() {
        return col;
    }

    public void setCol(int value) {
        this.col = value;
    }

}
