package oracle.bam.adapter.adc.soap;

import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

import oracle.bam.adapter.adc.ADCConnectionMetaData;
import oracle.tip.adapter.api.record.XMLRecordFactory;

/**
 * Client-side handle; host, port, HTTPS flag, user and password are always read through the
 * managed connection it is currently attached to.
 */
public class ADCSOAPConnection implements IADCSOAPConnection {
    private ADCSOAPManagedConnection m_oADCSOAPManagedConnection;
    private ADCSOAPInteraction interaction;
    private Logger m_oLogger;
    private XMLRecordFactory m_oXMLRecordFactory;

    private static final transient Logger LOG = Logger.getLogger(ADCSOAPConnection.class.getName());
    
    //Holds the status of the connection
    private boolean m_isClosed;

    public ADCSOAPConnection(ADCSOAPManagedConnection smc, Subject subject,
                             ConnectionRequestInfo cri) throws ResourceException {
        System.out.println("In ADCSOAPConnection -> Constructor <<< >>>");
        LOG.finest(this.getClass().getName() +
                   ":In ADCSOAPConnection(ADCSOAPManagedConnection smc," +
                   " Subject subject, ConnectionRequestInfo cri) method.");

        m_oADCSOAPManagedConnection = smc;
        // Only close() sets this to true; close and finalize read it so a closed handle is not
        // closed again.
        m_isClosed = false;
    }

    public ADCSOAPManagedConnection getADCSOAPManagedConnection() {
        return m_oADCSOAPManagedConnection;
    }

    public String getHostName() {
        return m_oADCSOAPManagedConnection.getHostName();
    }
    
    public String getIsHTTPSEnabledWebService() {
        return m_oADCSOAPManagedConnection.getIsHTTPSEnabledWebService();
    }
    
    /**
     * Logger and record factory are injected by the connection factory right after allocation and
     * stay null until then.
     */
    public java.util.logging.Logger getLogger() {
        return m_oLogger;
    }// end getLogger

    public void setLogger(Logger logger) {
        m_oLogger = logger;
    }

    /**
     * Closes the connection: closes the current interaction, detaches this
     * connection from its ManagedConnection and notifies the ManagedConnection.
     * @exception ResourceException
     */
   public void close() throws ResourceException {
        LOG.finest(this.getClass().getName() + " In close method.");
        // A handle with no managed connection, or one already closed, has nothing to release, so
        // close returns early.
        if (m_oADCSOAPManagedConnection == null || m_isClosed) return;

        if (interaction != null) {
            interaction.close();
        }
        interaction = null;
        //Not needed any more.
        m_oADCSOAPManagedConnection.removeADCConnection(this);
        //Notify listener that this managed connection has been closed
        m_oADCSOAPManagedConnection.connectionClosed(this);
        m_isClosed = true;
    }

    /**
     * Closes the connection if it has not been closed yet.
     */
    protected void finalize() throws Throwable {
        // Handles that were never closed still detach from their managed connection and send the
        // close notice.
        if (!m_isClosed)
            close();
        super.finalize();
    }

    /**
     * Provides the CCI Interaction.
     * @return Interaction handle for the current Connection.
     * @exception ResourceException ResourceException wraps any
     * allocation failures for connections.
     */
    public Interaction createInteraction() throws ResourceException {
        LOG.finest(this.getClass().getName() + " In createInteraction method.");
        // Each call replaces the stored interaction; only the latest one is closed by close().
        interaction = new ADCSOAPInteraction(this);
        return interaction;
    }

    /**
     * Provides the CCI LocalTransaction.
     * Local transactions are not implemented.
     * @return null.
     * @exception ResourceException relays any failures in allocating
     * connections.
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        // Callers must handle null here, since no local transaction is offered.
        return null;
    }

    /**
     * Provides the metadata associated with the current Connection instance.
     * @return ConnectionMetaData for the current instance.
     * @exception ResourceException relays any allocation failure of the connection.
     */
    public ConnectionMetaData getMetaData() throws ResourceException {
        return new ADCConnectionMetaData();
    }

    /**
     * Provides the record set result information.
     * ResultSet is not supported.
     * @return ResultSetInfo of the current Connection.
     * @exception NotSupportedException ResultSet is not supported.
     */
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("ResultSet is not supported.");
    }

    /**
     * Associates this Connection with a new ManagedConnection.
     * @param anotherManagedConnection New ManagedConnection with which this Connection is
     * going to be associated.
     * @exception ResourceException relays any failures in allocating connections.
     */
    public void associateConnection(ADCSOAPManagedConnection anotherManagedConnection)
        throws ResourceException {

        LOG.finest(this.getClass().getName() +
                   " In associateConnection(ADCSOAPManagedConnection anotherManagedConnection) method.");
        // Requires a current managed connection. The handle leaves the old one before joining the
        // new one, so it is listed under one at a time.
        m_oADCSOAPManagedConnection.removeADCConnection(this);
        m_oADCSOAPManagedConnection = anotherManagedConnection;
        m_oADCSOAPManagedConnection.addADCConnection(this);
    }

    public String getPortNumber() {
        return m_oADCSOAPManagedConnection.getPortNumber();
    }

    public String getUserName() {
        return m_oADCSOAPManagedConnection.getUserName();
    }

    public String getPassword() {
        return m_oADCSOAPManagedConnection.getPassword();
    }

    public XMLRecordFactory getRecordFactory() {
        return m_oXMLRecordFactory;
    }
    
    
    public void setRecordFactory(XMLRecordFactory oRecordFactory) {
        m_oXMLRecordFactory = oRecordFactory;
    }//end setRecordFactory
    
}
