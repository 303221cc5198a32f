package org.welraria.sas.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sets up a <code>ServerSocket</code> to listen for a response from the <code>SAS</code> server.
 * That response will return whether or not the current client is a valid user
 * of the <code>SAS</code> server.
 */
public class ValidationListener
{
	/**
	 * Default accept timeout in milliseconds, i.e. 30 seconds.
	 */
	private static final int LISTENER_TIMEOUT = 30000 ;
	
    private final String resultString;	
    private final int port;    
    private final int timeout;
    /**
     * This field and started are read and written only while holding this object's monitor; the
     * listener thread sets them and start() waits on them.
     */
    private Exception myException = null;
    private boolean started = false;

    /**
     * Creates a Socket that listens for the response from the <code>SAS</code> server.
     * @param port Port on which we will listen for a response from the <code>SAS</code> server.
     * @param resultString String to be written back to the <code>SAS</code> server
     */
    protected ValidationListener( int port, String resultString )
    {
        this.port = port;
        this.resultString = resultString;
        this.timeout = LISTENER_TIMEOUT;
    }

    /**
     * Creates a Socket that listens for the response from the <code>SAS</code> server.
     * @param port Port on which we will listen for a response from the <code>SAS</code> server.
     * @param resultString String to be written back to the <code>SAS</code> server
     * @param timeout Millisecond value for listener Socket timeout
     */
    protected ValidationListener( int port, String resultString, int timeout )
    {
        this.port = port;
        this.resultString = resultString;
        this.timeout = timeout;
    }
    
    /**
     * Blocks until the listener thread has either bound the port or failed to. A testMode of "on"
     * keeps serving connections; any other value, including null, serves one connection.
     */
    public void start( String testMode ) throws SasListenerException 
    {
        Thread listener = new Thread( new ListenerThread( testMode ) );
        listener.setPriority( Thread.MIN_PRIORITY );
        // A daemon, so that a listener kept serving in test mode does not keep the JVM alive.
        listener.setDaemon( true );
        listener.start();
        
        // Check to be sure we got started properly.
        synchronized (this) 
        {
            try 
            {
                // A loop rather than a single wait covers spurious wakeups, and it also covers a
                // thread that signalled before this wait began.
                while( !started && (myException == null) )
                {
                    this.wait();
                }
            } 
            catch ( InterruptedException e ) 
            {
                // The listener thread is not stopped here and may still bind and serve.
                throw new SasListenerException( e );
            }
            
            if ( null != myException )
            {
                throw new SasListenerException( myException );
            }
        }
    }
    
    /**
     * Indicates that the listener has started
     */
    public synchronized void setStarted()
    {
        this.started = true;
        this.notifyAll();
    }
    
    /**
     * Also wakes start(), which rethrows this as a SasListenerException.
     */
    public synchronized void setListenerException( Exception e )
    {
        this.myException = e;
        this.notifyAll();
    }
    
    //
    // Inner Classes
    //
    
    private class ListenerThread implements Runnable
    {
        /** The mode in which we're running - on or "production" otherwise */
        private final String testMode;

        /**
         * @param testMode The mode in which we are running.  If this value is
         * equal to "on" the listener keeps accepting connections without a
         * socket timeout.  Otherwise the listener thread handles a single
         * connection and then exits.
         */
        public ListenerThread( String testMode )
        {
            this.testMode = testMode;
        }

        @Override
        public void run()
        {
            boolean listening = true;
            ServerSocket listener;
            Socket connection = null;
            try
            {
                listener = new ServerSocket( port );
            }
            catch ( BindException e )
            {
                setListenerException( e );
                return;
            }
            catch ( IOException e )
            {
                setListenerException( e );
                return;
            }
            
            // Signalled only after the bind succeeds, so when start() returns the port already
            // accepts connections. Failures after this point are only printed; start() never sees
            // them.
            setStarted();
            try
            {
                while ( listening )
                {
                    // In "on" mode no timeout is set and accept() blocks indefinitely. Otherwise
                    // an expired timeout raises SocketTimeoutException, an IOException handled
                    // below.
                    if( !"on".equals( testMode ) )
                    {
                        listener.setSoTimeout( timeout );
                    }
                    
                    connection = listener.accept();
                    
                    if( !"on".equals( testMode ) )
                    {
                        // Closing the server socket right after the first accept refuses any
                        // further clients; the accepted connection stays usable.
                        listener.close();
                    }
                    
                    BufferedReader incoming = new BufferedReader( new InputStreamReader( connection.getInputStream(),"UTF-8" ) );                
                    // Consume the request line before answering
                    incoming.readLine();
                    
                    // The writer uses the platform default charset, while the reader above decodes
                    // UTF-8.
                    PrintWriter outgoing = new PrintWriter( connection.getOutputStream() );
                    outgoing.print( resultString );
                    outgoing.flush();                
                    connection.close();
                    
                    if( !"on".equals( testMode ) )
                    {
                        listening = false;
                    }
                }
            }
            catch ( IOException e )
            {
                stdErr( "***** Start Problem within SAS Listener Thread *****" );
                e.printStackTrace();
                try
                {
                    listener.close();
                    if ( connection != null )
                    {
                        connection.close();
                    }
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
                stdErr( "***** End Problem within SAS Listener Thread *****" );
            }
    
        }
        
        // TODO Use logging if available.
        private void stdErr( String message ) 
        {
            System.err.println( message );
        }
        
    }

}
