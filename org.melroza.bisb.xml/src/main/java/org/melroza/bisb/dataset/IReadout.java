/*
 * Pairs an expression string with a column index, both required attributes; the expression is kept
 * as raw text and is not parsed here.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IReadout")
public class IReadout {

    @XmlAttribute(required = true)
    protected String expression;
    /**
     * Reads 0 until it is set or unmarshalled.
     */
    @XmlAttribute(required = true)
    protected int col;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String value) {
        this.expression = value;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int value) {
        this.col = value;
    }

}
