package weblogic.rmi;

import java.rmi.RemoteException;

/**
 * Stand-in for the application server's "server is shutting down" remote error. The adapter only
 * tests for it with instanceof when deciding whether a failed flush is retried.
 */
public class ServerShuttingDownException extends RemoteException {
    private static final long serialVersionUID = 1L;
}
