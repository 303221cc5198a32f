/**
 * Places the XML elements of every JAXB class in this package, such as Attribute and Values, in
 * the same namespace that ObjectFactory uses for the sas root element.
 */
@XmlSchema(namespace = "http://www.welraria.org/sas", elementFormDefault = XmlNsForm.QUALIFIED)
package org.welraria.sas.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
