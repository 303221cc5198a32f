package org.welraria.sas.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the sas package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{
    private final static QName SAS_QNAME = new QName( "http://www.welraria.org/sas", "sas" );

    /**
     * Creates a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: org.welraria.sas.schema
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create a new attribute for an attributes collection
     * <p> Must append the attribute created here to the collection of
     * attributes returned from this ObjectFactory.createAttributes().  E.g.
     * {@link Attributes#getAttribute()}
     * 
     * @return Instance of the <code>Attribute</code> class.
     * @see #createSas()
     */
    public Attribute createAttribute()
    {
        // Name and values start out null, so the value accessors fail until values are set.
        return new Attribute();
    }

    /**
     * Create collection of attributes for the element that this 
     * objectFactory.createSas() returned.
     * @return Instance of the <code>Attributes</code> class
     * @see #createSas()
     */
    public Attributes createAttributes()
    {
        return new Attributes();
    }
    
    /**
     * Create a new Values
     * 
     * @return Instance of the <code>Values</code> class.
     * @see #createSas()
     */
    public Values createValues()
    {
        return new Values();
    }
    
    /**
     * Create a new object wrapper for the sas element.
     * 
     * @return Instance of the <code>Sas</code> class.
     */
    public Sas createSas()
    {
        return new Sas();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Sas }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.welraria.org/sas", name = "sas")
    public JAXBElement<Sas> createSas( Sas value ) 
    {
        // A null scope makes this a global element declaration rather than one local to another
        // type.
        return new JAXBElement<Sas>(SAS_QNAME, Sas.class, null, value);
    }
}
