/*
 * Pairs an href with a checksum string, both optional attributes, so either getter may return
 * null; nothing here computes or checks a checksum.
 */
package org.melroza.bisb.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Checksum")
public class Checksum {

    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String checksum;

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

}
