package org.welraria.sas.schema;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Schema object for the sas element: the attributes of one secure object, keyed by name.
 * The element itself is declared by {@link ObjectFactory#createSas(Sas)}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sas", propOrder =
{
        "attributes"
})
public class Sas
{

    @XmlJavaTypeAdapter(AttributeAdapter.class)
    private Map<String, Attribute> attributes;

    /**
     * Gets the attributes of this secure object.
     * 
     * @return map of attribute names to attributes
     */
    public Map<String, Attribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Sets the attributes of this secure object.
     * 
     * @param attributes
     *            map of attribute names to attributes
     */
    public void setAttributes( Map<String, Attribute> attributes )
    {
        this.attributes = attributes;
    }

}
