package org.welraria.sas.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Schema object holding the values for an attribute
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "value", propOrder =
{
        "value",
})
public class Value
{

    // The field name has to match the "value" entry in propOrder.
    private String value;

    /**
     * Gets the value of the value property.
     * 
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            The value to set.
     */
    public void setAttributeValue( String value )
    {
        // With FIELD access, JAXB binds the field directly, so this setter's name does not affect
        // XML mapping.
        this.value = value;
    }

}
