package org.welraria.sas.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Schema object holding the values for an attribute
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "values", propOrder =
{
        "value",
})
public class Values
{

    // The field name has to match the "value" entry in propOrder. JAXB maps each byte[] as
    // base64Binary.
    private List<byte[]> value;

    /**
     * Gets the value of the value property.
     * 
     * @return the value
     */
    public List<byte[]> getValues()
    {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            The value list to set.
     */
    public void setValues( List<byte[]> value )
    {
        // Stores the given list itself, so later changes to it show through.
        this.value = value;
    }

}
