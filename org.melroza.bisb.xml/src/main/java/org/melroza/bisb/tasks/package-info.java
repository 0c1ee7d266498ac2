/**
 * Puts the task types in the tasks namespace and qualifies their child elements.
 */
@XmlSchema(namespace = "http://bisb.melroza.org/tasks", elementFormDefault = XmlNsForm.QUALIFIED)
package org.melroza.bisb.tasks;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
