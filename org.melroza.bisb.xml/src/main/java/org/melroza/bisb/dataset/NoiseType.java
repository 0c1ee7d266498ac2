/*
 * Lists the four accepted noise values and converts between each constant and its lowercase XML
 * text.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NoiseType")
@XmlEnum
public enum NoiseType {

    @XmlEnumValue("normal")
    NORMAL("normal"),
    @XmlEnumValue("lognormal")
    LOGNORMAL("lognormal"),
    @XmlEnumValue("sepnormal")
    SEPNORMAL("sepnormal"),
    @XmlEnumValue("seplognormal")
    SEPLOGNORMAL("seplognormal");
    private final String value;

    NoiseType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant and matches exactly and case-sensitively; for example "Normal" or null
     * finds nothing and throws IllegalArgumentException carrying the input.
     */
    public static NoiseType fromValue(String v) {
        for (NoiseType c : NoiseType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
