package org.welraria.sas.schema;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter that is used mapping multiple instance of {@link Attribute} into a
 * map of attribute names to attribute instances. During unmarshalling, it will
 * convert a list of attribute instances into a corresponding map, associating
 * each instance with the attribute name. During marshalling, it will return a
 * new instance for each call. However the new instance will be unaware of the
 * attribute instances held in the original map.
 * 
 */
public class AttributeAdapter extends XmlAdapter<Attributes, Map<String, Attribute>>
{

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.
     * Object)
     */
    @Override
    public Map<String, Attribute> unmarshal( Attributes attrs ) throws Exception
    {
        // If two attributes share a name, the later one replaces the earlier. The map is presized
        // to the attribute count.
        HashMap<String, Attribute> map = new HashMap<String, Attribute>( attrs.getAttribute().size() );
        Iterator<Attribute> attributeIterator = attrs.getAttribute().iterator();
        while ( attributeIterator.hasNext() )
        {
            Attribute attribute = attributeIterator.next();
            map.put( attribute.getName(), attribute );
        }
        return map;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.
     * Object)
     * 
     * Generates a new 'empty' instance.
     */
    @Override
    public Attributes marshal( Map<String, Attribute> attributes ) throws Exception
    {
        // The map argument is ignored, so marshalling writes an empty attributes element and a
        // round trip drops every attribute.
        return new Attributes();
    }

}
