package org.welraria.sas.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Schema object for the attributes element: the list of attribute elements of a secure object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attributes", propOrder =
{
        "attribute"
})
public class Attributes
{

    private List<Attribute> attribute;

    /**
     * Gets the live list of attributes, created when absent.
     * 
     * @return the attribute list
     */
    public List<Attribute> getAttribute()
    {
        if ( attribute == null )
        {
            attribute = new ArrayList<Attribute>();
        }
        return attribute;
    }

}
