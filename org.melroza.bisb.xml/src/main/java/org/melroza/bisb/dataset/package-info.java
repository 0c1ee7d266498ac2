/**
 * Puts this package's elements in the dataset namespace and also qualifies local elements.
 */
@XmlSchema(namespace = "http://bisb.melroza.org/dataset", elementFormDefault = XmlNsForm.QUALIFIED)
package org.melroza.bisb.dataset;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
