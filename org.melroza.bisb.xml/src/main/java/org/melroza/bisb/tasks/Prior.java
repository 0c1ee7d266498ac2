/*
 * Describes a prior using optional attributes only: numeric type and distribution codes, href,
 * scope and name strings, and two numbers a and b. The getters narrow or unbox the stored wrapper
 * values, so their null handling differs from field to field.
 */
package org.melroza.bisb.tasks;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Prior")
public class Prior {

    @XmlAttribute
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger type;
    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String scope;
    @XmlAttribute
    protected String name;
    @XmlAttribute
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger distribution;
    @XmlAttribute
    protected Double a;
    @XmlAttribute
    protected Double b;

    /**
     * Returns null when the attribute is absent. It narrows with BigInteger.intValue, so codes
     * must fit in an int: for example 4294967301 (2^32 + 5) comes back as 5. getDistribution
     * follows the same rule.
     */
    public Integer getType() {
        return type == null ? null : type.intValue();
    }

    public void setType(BigInteger value) {
        this.type = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String value) {
        this.scope = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Integer getDistribution() {
        return distribution == null ? null : distribution.intValue();
    }

    public void setDistribution(BigInteger value) {
        this.distribution = value;
    }

    /**
     * Unboxes the stored Double, so read it only when the a attribute was present; if it is unset,
     * the call throws NullPointerException. getB works the same way.
     */
    public double getA() {
        return a;
    }

    public void setA(Double value) {
        this.a = value;
    }

    public double getB() {
        return b;
    }

    public void setB(Double value) {
        this.b = value;
    }

}
