/*
 * Checked exception thrown when a listener fails to start; the requester catches it, waits half a
 * second, and retries on another port.
 */
package org.welraria.sas.client;

public class SasListenerException extends Exception {
    public SasListenerException() {
    }

    public SasListenerException(Throwable ex) {
        super(ex);
    }

    public SasListenerException(String mess) {
        super(mess);
    }

    public SasListenerException(String mess, Throwable ex) {
        super(mess, ex);
    }
}
