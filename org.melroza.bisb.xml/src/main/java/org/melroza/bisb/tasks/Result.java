/*
 * Holds a task result as one ordered list that mixes checksum and content elements.
 */
package org.melroza.bisb.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Result", propOrder = {
    "checksumAndContent"
})
public class Result {

    // Each entry's element name sets its Java type: checksum entries become Checksum and content
    // entries become String, so readers test with instanceof. When marshalling, the entry's class
    // picks the element name.
    @XmlElements({
        @XmlElement(name = "checksum", required = true, type = Checksum.class),
        @XmlElement(name = "content", required = true, type = String.class)
    })
    protected List<Object> checksumAndContent;

    public List<Object> getChecksumAndContent() {
        if (checksumAndContent == null) {
            checksumAndContent = new ArrayList<Object>();
        }
        return this.checksumAndContent;
    }

}
