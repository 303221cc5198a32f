package org.welraria.sas.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import org.welraria.sas.schema.Sas;

/**
 * Consolidates try/catch type stuff around retrieving the Service Location
 * for this client.
 */
public class ServiceLocationRequester extends ObjectRequester
{
	private static final String PREFIX = "slprefix";
	private static final String HOST = "slhost";
	private static final String PORT = "slport";
	private static final String VERSION = "version";
	private static final String ARCH_VERSION = "arch.version";
	private static final int VERSION_2 = 2;
    private volatile Properties properties = null;
	
	/**
	 * Inquires about the Service Location.
	 * 
	 * @param serviceObject Name of the Service that we want to inquire about.
	 * 
	 * @return The  name/value handle for a Service that has been identified as
	 * part of the response object collection.
	 * @throws IOException
	 */
	public Sas getServiceLocation( String serviceObject ) throws IOException
	{
        // Stored in the field because newBuildUrl reads it from there; it must be assigned before
        // getSecureObject is called, or URL building fails on a null field.
        properties = getProperties();

        // Ensure we request architecture V2 results
        properties.setProperty( ARCH_VERSION, Integer.toString( VERSION_2 ) );

        return getSecureObject( serviceObject );
	}

    /**
	 * Get the SAS version from the SAS server.
     * @throws IOException
	 */
    @Override
    public String getVersion() throws IOException
    {
        // Set before delegating so that newBuildUrl, which reads this field, never sees null on
        // this path.
        properties = getProperties();
        return super.getVersion();
    }
    /**
     * @param secureObject 
     * @param uniqueHostId 
     * @param clientIp 
     * @param encryptedMessage
     * @return A String whose value is a URL that when <code>connected</code>
     * will result in a response object collection.
     * @throws IOException 
     */
    @Override
    protected String newBuildUrl( String secureObject, String uniqueHostId, String clientIp, 
            String encryptedMessage ) throws IOException
    {
		String prefix = properties.getProperty( PREFIX );
		String host = properties.getProperty( HOST );
		String port = properties.getProperty( PORT );
        String version = properties.getProperty( VERSION );
        String archVersion = properties.getProperty( ARCH_VERSION );
		
		StringBuffer urlString = new StringBuffer( prefix );
		urlString.append( host );
		urlString.append( ":" );
        urlString.append( port );
        urlString.append( "/sas-api/getsecureobject?object=" );

        urlString.append( secureObject );
        urlString.append( "&sas_id=" );
        urlEncode( urlString, encryptedMessage ); // Need to handle any url characters from the base64
        urlString.append( "&host_id=" );
        urlString.append( uniqueHostId );
        urlString.append( "&text=" );
        urlString.append( clientIp );

        urlString.append( "&version=" );
        urlString.append( version );

        urlString.append( "&service_request=" );
        urlString.append( "true" );

        urlString.append( "&arch=" );
        // Falls back to 2 when arch.version is unset; getServiceLocation always sets it to "2".
        urlString.append( archVersion == null ? Integer.toString( VERSION_2 ) : archVersion );
        return urlString.toString();
	}

    private void urlEncode( StringBuffer urlString, String base64 ) throws IOException
    {
        try
        {
            // Base64 may contain '+', '/' and '=', which encode to %2B, %2F and %3D. Every Java
            // platform must support UTF-8, so the catch below is not expected to run.
            String urlKey = URLEncoder.encode( base64, "UTF-8" );
            urlString.append( urlKey );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new IOException( "Unsupported URL Encoding when creating URL", e );
        }
    }
}
