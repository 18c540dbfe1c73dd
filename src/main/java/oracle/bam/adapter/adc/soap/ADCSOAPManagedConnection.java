package oracle.bam.adapter.adc.soap;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import oracle.bam.adapter.adc.ADCManagedConnectionMetaData;

/**
 * ADCSOAPManagedConnection is an implementation of the ManagedConnection
 * interface for a connection pool to an ADCSOAP back end.
 *
 */

public class ADCSOAPManagedConnection implements ManagedConnection {
    private ADCSOAPManagedConnectionFactory m_oManagedConnectionFactory;
    /**
     * Handles given out by getConnection; closeConnectionHandles closes and empties this set.
     */
    private HashSet<ADCSOAPConnection> m_oConnectionSet;
    private PrintWriter m_oLogWriter;
    private boolean m_bIsDestroyed = false;
    private static final transient Logger m_oLog = 
    Logger.getLogger(ADCSOAPManagedConnection.class.getName());
    private ConnectionRequestInfo m_cri;
    /**
     * The credential the container mapped for this connection's subject, or null.
     */
    private PasswordCredential m_oCredential;
    /**
     * Listeners registered by the container; destroy clears this set and then sets it to null.
     */
    private HashSet<ConnectionEventListener> m_connectionEventListeners = 
    new HashSet<ConnectionEventListener>();

    /** Constructor to create a new ADCSOAPManagedConnection from
     *  an instance of a ADCSOAPManagedConnectionFactory and 
     *  ConnectionRequestInfo instance
     *  @param oManagedConnectionFactory Instance of the <code>ADCSOAPManagedConnectionFactory</code>
     *  used to create this ADCSOAPManagedConnection instance
     *  @param cri Instance of <code>ConnectionRequestInfo</code> used to get 
     *  application managed credentials.
     *  @param oCredential Container credential for this connection, or null to use the factory's
     *  configured user name and password.
     */
    public ADCSOAPManagedConnection(ADCSOAPManagedConnectionFactory oManagedConnectionFactory,
                                    ConnectionRequestInfo cri, PasswordCredential oCredential) {
        System.out.println("In ADCSOAPManagedConnection Constructor <<< >>>");
        if (m_oLog.isLoggable(Level.FINEST)) {
            m_oLog.finest(this.getClass().getName() + ":" + 
                          "In ADCSOAPManagedConnection 1 method.");
        }
        m_oManagedConnectionFactory = oManagedConnectionFactory;
        m_cri = cri;
        m_oCredential = oCredential;
        m_oConnectionSet = new HashSet<ADCSOAPConnection>();
        // A new managed connection starts usable; only destroy sets this flag.
        m_bIsDestroyed = false;
    }

    /** Creates a new connection handle for the underlying physical connection
     *              represented by the <code>ManagedConnection</code> instance. This connection
     *              handle is used by the application code to refer to the underlying physical
     *              connection.
     *
     *  @param subject Security context as JAAS subject
     *  @param cri Instance of <code>ConnectionRequestInfo</code> used to get
     *  application managed credentials.
     *  @return Instance of <code>IADCSOAPConnection</code> that represents the generic handle for
     *          the underlying physical connection.
     *  @throws ResourceException  Generic exception 
     */

    @Override
    public Object getConnection(Subject subject,
                                ConnectionRequestInfo cri) throws ResourceException {
        System.out.println("In ADCSOAPManagedConnection -> getConnection <<< >>>");
        if (m_oLog.isLoggable(Level.FINEST)) {
            m_oLog.finest(this.getClass().getName() + ":" + 
                          "In getConnection 2 method.");
        }
        // Each call creates a new handle bound to this managed connection, so one physical
        // connection can have several handles.
        ADCSOAPConnection adcConnection = new ADCSOAPConnection(this, subject, cri);
        // Recorded so that cleanup and destroy can close this handle later.
        this.addADCConnection(adcConnection);

        return adcConnection;
    }

    /**
     * Destroy method is called by container if ManagedConnections 
     * returned to freePool needs to be removed permanently
     *
     *  @throws ResourceException  Generic exception 
     */

    public void destroy() throws ResourceException {
        if (m_oLog.isLoggable(Level.FINEST)) {
            m_oLog.finest(this.getClass().getName() + ":" + 
                          "In destroy method.");
        }

        // Repeat calls return here, which matters because the listener set is set to null below.
        if (m_bIsDestroyed)
            return;

        // Handles are closed while the listener set still exists; the destroyed flag is set only
        // after both steps finish.
        cleanup();
        m_connectionEventListeners.clear();
        m_connectionEventListeners = null;
        m_bIsDestroyed = true;

    }

    /** 
     * Cleanup cleans up the state of the ManageConnection instance
     *  @throws ResourceException  Generic exception 
     */
    public void cleanup() throws ResourceException {
        m_oLog.finest(this.getClass().getName() + ":" + 
                      "In cleanup method.");
        closeConnectionHandles();
    }

    /** 
     * Close all connection handles associated with this ManageConnection instance
     *  @throws ResourceException  Generic exception 
     */
    public void closeConnectionHandles() throws ResourceException {
        if (m_oLog.isLoggable(Level.FINEST)) {
            m_oLog.finest(this.getClass().getName() + ":" + 
                          "In closeConnectionHandles method.");
        }

        // Every handle in the set gets close() called on it; an empty set just falls through to
        // the clear. A copy is iterated because each close() removes its handle from the set.
        Iterator<ADCSOAPConnection> it = new HashSet<ADCSOAPConnection>(m_oConnectionSet).iterator();
        while (it.hasNext()) {
            it.next().close();
        }

        // The set is emptied in one step after the loop, so even handles whose close did not
        // remove them are dropped.
        m_oConnectionSet.clear();
    }

    /**
     * Add a conection event listener.
     * 
     * @param listener Connection event listenener to be added
     * 
     */
  public void addConnectionEventListener(ConnectionEventListener listener) {
        m_connectionEventListeners.add(listener);
    }

    /**
     * Remove an already added connection event listener.
     * 
     * @param listener Connection event listenener to be removed
     * 
     */
  public void removeConnectionEventListener(ConnectionEventListener listener) {
        m_connectionEventListeners.remove(listener);
    }

    /**
     * Notify Connection event listeners of the connectionClosed
     * event.
     * 
     * @param connectionHandle The ADCSOAPConnection handle being closed
     * 
     */
    protected synchronized void connectionClosed(ADCSOAPConnection connectionHandle) {
        // Notify Connection close to listener

        ConnectionEvent connectionEvent = 
            new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
        // Listeners use the handle on the event to tell which handle was closed.
        connectionEvent.setConnectionHandle(connectionHandle);
        // All listeners get the same event object, in HashSet order, which is unspecified.
        Iterator<ConnectionEventListener> iterator = m_connectionEventListeners.iterator();
        while (iterator.hasNext()) {
            ConnectionEventListener connectionEventListener = iterator.next();
            connectionEventListener.connectionClosed(connectionEvent);
        }
    }

    /**
     * Return an instance of the meta data for 
     * <code>ManagedConnection</code>
     * ADCManagedConnectionMetaData instance
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        // A new metadata object is created on every call.
        return new ADCManagedConnectionMetaData();
    }

    /** Set the log writer for the meta data
     * @param out Instance of <code>PrintWriter</code>
     * @throws ResourceException  Generic exception 
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        m_oLogWriter = out;
    }

    /** 
     * Return the current log wriiter 
     * @return Instance of the printwriter used for logging
     * @throws ResourceException  Generic exception 
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return m_oLogWriter;
    }

    /** 
     * Return the <code>LocalTransaction</code> object 
     * @return Instance of the <code>LocalTransaction</code> object
     * @throws ResourceException  Generic exception 
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {

        // No local transaction object is offered; callers receive null.
        return null;
    }

    /**
     * Return the XAResource instance. This implementation currently
     * does not support XA transactions.
     * @return Not supported
     * @throws NotSupportedException
     */

    public XAResource getXAResource() throws ResourceException {
        // Always throws, so this connection cannot be enlisted in an XA transaction.
        throw new NotSupportedException("XA transaction not supported");
    }

    /** Associate a connection handle with this ManageConnection instance
     * @param connection Instance of the connection to associate
     * @throws ResourceException  Generic exception 
     */
    public void associateConnection(Object connection) throws ResourceException {
        // Only ADCSOAPConnection handles can be moved here; anything else, including null, raises
        // IllegalStateException.
        if (connection instanceof ADCSOAPConnection) {

            ADCSOAPConnection adcConnection = (ADCSOAPConnection)connection;
            // The handle rebinds itself to this managed connection; this method does not add it to
            // the handle set.
            adcConnection.associateConnection(this);

        } else {
            throw new javax.resource.spi.IllegalStateException("Invalid connection object: " + 
                                                               connection);
        }
    }

    /** Return the host name of the SOAP host as set when creating this 
     *  managed connection factory 
     *  @return HostName
     */
    
    public String getHostName() {
        if (m_oManagedConnectionFactory != null) {
            return m_oManagedConnectionFactory.getHostName();
        }
        return null;
    }

    /** Return the portnumber of the SOAP to use for this connection
     * @return PortNumber
     */
    public String getPortNumber() {
        if (m_oManagedConnectionFactory != null) {
            return m_oManagedConnectionFactory.getPortNumber();
        }
        return null;
    }

    /**
     * Return if HTTPS is enabled for the Web Service call 
     * true if HTTPS is enabled for the call, else false
     */
    public String getIsHTTPSEnabledWebService() {
        // Unlike the other getters, a missing factory gives the string "false" rather than null,
        // matching the factory's default.
        if (m_oManagedConnectionFactory != null) {
            return m_oManagedConnectionFactory.getIsHTTPSEnabledWebService();
        }
        return "false";
    }

    /** Return the username as set when creating this managed connection factory 
     * @return Username 
     */
    public String getUserName() {
        // The container credential of this connection is preferred over the configured user name.
        if (m_oCredential != null) {
            return m_oCredential.getUserName();
        }
        if (m_oManagedConnectionFactory != null) {
            return m_oManagedConnectionFactory.getUserName();
        }
        return null;
    }

    /** Return the password as set when creating this managed connection factory 
     * @return Password 
     */
    public String getPassword() {
        // The container credential of this connection is preferred over the configured password.
        if (m_oCredential != null) {
            return new String(m_oCredential.getPassword());
        }
        if (m_oManagedConnectionFactory != null) {
            return m_oManagedConnectionFactory.getPassword();
        }
        return null;
    }

    /**
     * The container credential of this connection, or null.
     */
    public PasswordCredential getPasswordCredential() {
        return m_oCredential;
    }

   /**
     * Retrieve the managedconnection factory.
    * @return ADCSOAP Managed connection factory
    */
    public ADCSOAPManagedConnectionFactory getManagedConnectionFactory() {
        return m_oManagedConnectionFactory;
    }

    /**
     * Add the connection handle to the list of ADCSOAPConnection handles.
     *
     * @param applConn The ADCSOAPConnection being added
     *
     */

    public void addADCConnection(ADCSOAPConnection applConn) {
        System.out.println("In ADCSOAPManagedConnection -> addADCConnection to list");
        m_oConnectionSet.add(applConn);
    }

    /**
     * Remove the supplied ADCSOAPConnection from the HashSet
     *
     * @param applConn ADCSOAPConnection to be removed
     */
    public void removeADCConnection(ADCSOAPConnection applConn) {
        m_oConnectionSet.remove(applConn);
    }

    /**
     * Check if the ManagedConnection has been destroyed
     * @throws ResourceException  Generic exception 
     */
    public void checkIfDestroyed() throws ResourceException {
        // Throws only after destroy has completed; before that it does nothing.
        if (m_bIsDestroyed)
            throw new javax.resource.spi.IllegalStateException("Managed connection is closed");
    }

    /**
     * Set batch payload in the batch processor
     * @param strDataObjectName The name of the data object for which payload is to be batched
     * @param oPayload Instance of the SOAPPayLoad bean containing the tuple values batched
     */
    public boolean setPayloadInBatch(String strDataObjectName, 
                                     SOAPPayloadBean oPayload) throws ResourceException {
        SOAPBatchProcessorBean oBatchProcessorBean = null;
        SOAPBatchProcessor oBatchProcessor = null;
        try {
            // The factory creates the bean for this data object on first use and returns the same
            // bean on later calls.
            oBatchProcessorBean = 
                    m_oManagedConnectionFactory.getBatchProcessBean(strDataObjectName, getUserName(),
                                                                     getPassword());
            oBatchProcessor = oBatchProcessorBean.getBatchProcessor();
            oBatchProcessor.batch(oPayload);
            // When a batch-full condition has been recorded, the count of skipped messages is
            // reset to zero.
            if (oBatchProcessorBean.isBatchFullExceptionReceived()) {
                oBatchProcessorBean.setBatchFullExceptionReceived(false);
                oBatchProcessorBean.setNumberOfMessagesSkipped(0);
            }
        } catch (Exception ex) {
            // The payload was not batched: the caller is told so.
            throw new ResourceException(ex);
        }
        // Reached only when batch() returned, which includes a suspended processor dropping the
        // payload.
        return true;
    }

    }
