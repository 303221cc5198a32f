package org.welraria.sas.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains the data associated to an Attribute element from the Architecture 2 Schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attribute", propOrder =
{
        "name",
        "values"
})
public class Attribute
{

    @XmlAttribute
    private String name;
    
    // Every accessor below reads only the first Values entry; any further entries are ignored.
    private List<Values> values;
    
    /**
     * Default constructor used by JAXB.
     */
    public Attribute(){}
    
    /**
     * Creates an instance of this class with the given name and value
     * @param name Name of the attribute
     * @param values Array of values expressed as byte arrays.
     */
    public Attribute( String name, byte[][] values )
    {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list. A null array
        // throws NullPointerException.
        List<byte[]> valueList = new ArrayList<byte[]>();
        valueList.addAll( Arrays.asList( values ) );
        
        Values val = new Values();
        val.setValues( valueList );
        getValues().add( val );

        this.name = name;
    }

    /**
     * Creates an instance of this class with the given name and value
     * @param name Name of the attribute
     * @param value Byte value expressed as a byte array.
     */
    public Attribute( String name, byte[] value )
    {
        this( name, new byte[][] { value } );
    }

    // Created lazily, because the no-arg constructor and unmarshalling may leave the field null.
    protected List<Values> getValues()
    {
        if ( values == null ) {
            values = new ArrayList<Values>();
        }
        return values;
    }
    
    /**
     * Get the value of name property
     * @return the name of this attribute
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Sets the value of the name property
     * 
     * @param value the allowed object value
     *     {@link String }
     *     
     */
    public void setName( String value ) {
        name = value;
    }

    /**
     * Get the value of single-value property.
     * @return Single value for this <code>Attribute</code> as a byte array.
     * @throws IllegalStateException If this attribute is a multi-valued attribute
     */
    public byte[] getSingleValue()
    {
        // With no Values entry this throws instead of returning; an empty value list throws
        // IndexOutOfBoundsException, not IllegalStateException.
        List<byte[]> byteList = values.get( 0 ).getValues();
        if ( byteList.size() > 1 )
        {
            throw new IllegalStateException( "Calling getSingleValue on a multi-valued attribute" );
        }
        return byteList.get( 0 );
    }
    
    /**
     * Get the value of single-value property.
     * @return Single value for this <code>Attribute</code> as a string.
     * @throws IllegalStateException If this attribute is a multi-valued attribute
     * @see #getSingleValue()
     */
    public String getSingleStringValue()
    {
        // Decodes with the platform default charset.
        return new String( getSingleValue() );
    }
    
    /**
     * Returns The byte array representation of the attribute.
     * @return Multi-byte array value for this <code>Attribute</code> expressed as
     * byte arrays.
     */
    public byte[][] getValueArray()
    {
        byte[][] byteArray = new byte[ values.get( 0 ).getValues().size() ][]  ;
        List<byte[]> byteList = values.get( 0 ).getValues();
        return byteList.toArray( byteArray );
    }
    
    /**
     * Returns The string representation of the attribute.
     * @return Multi-value array for this <code>Attribute</code>
     */
    public String[] getStringValueArray()
    {
        List<String> stringList = getStringValueList();
        return stringList.toArray( new String[stringList.size()] );
    }

    /**
     * Returns The byte array representation of the attribute.
     * @return Multi-byte array list for this <code>Attribute</code> expressed as
     * byte arrays.
     */
    public List<byte[]> getValueList()
    {
        // Returns the live list, so changes to it change this attribute.
        return values.get( 0 ).getValues();
    }

    /**
     * Returns The string representation of the attribute.
     * @return Multi-string value list for this <code>Attribute</code>
     */
    public List<String> getStringValueList()
    {
        List<byte[]> valueList = getValueList();
        List<String> strList = new ArrayList<String>();
        for ( byte[] val : valueList )
        {
            strList.add( new String( val ) );
        }
        return strList;
    }

    /**
     * Returns whether this is a single valued or multi-valued attribute.
     * @return true if this is a single valued attribute, false if not.
     */
    public boolean isSingleValued()
    {
        // An attribute with zero values reports false, the same as a multi-valued one.
        return values.get( 0 ).getValues().size() == 1 ;  
    }
    
}
