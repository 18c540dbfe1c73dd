package oracle.bam.adapter.adc.soap;

import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

import oracle.bam.adapter.adc.ADCAdapterMetaData;
import oracle.bam.adapter.adc.ADCConnectionManager;
import oracle.bam.adapter.adc.ADCResourceAdapter;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.api.record.XMLRecordFactory;

/**
 * Hands out ADC SOAP connections through a connection manager and injects its logger and record
 * factory into each handle.
 */
public class ADCSOAPConnectionFactory implements SOAPConnectionFactory {
    private static final long serialVersionUID = 1L;
    private ADCSOAPManagedConnectionFactory m_oADCSOAPManagedConnectionFactory;
    private ConnectionManager m_oConnectionManager;
    /**
     * Defines the Reference object to implement JNDI support for this
     * resource adapter.
     */
    private Reference m_oReference;
    
    private String m_strHostName;
    private String m_strPortNumber;
    private String m_strIsHTTPSEnabledWebService;
    private String m_strUserName;
    private String m_strPassword;
    private XMLRecordFactory m_oXMLRecordFactory;
    private Logger m_oLogger;
    
    private static final transient Logger LOG = Logger.getLogger(ADCSOAPConnectionFactory.class.getName());

    public ADCSOAPConnectionFactory(ADCSOAPManagedConnectionFactory mcf, ConnectionManager cm) {
        System.out.println("In ADCSOAPConnectionFactory -> Constructor <<<jdoe>>>");
        LOG.finest(this.getClass().getName() + ":In ADCSOAPConnectionFactory method.");
        m_oADCSOAPManagedConnectionFactory = mcf;
        
        // Connection settings are copied once at construction; later changes on mcf do not reach
        // these fields.
        m_strHostName = mcf.getHostName();
        m_strPortNumber = mcf.getPortNumber();
        m_strIsHTTPSEnabledWebService = mcf.getIsHTTPSEnabledWebService();
        m_strUserName = mcf.getUserName();
        m_strPassword = mcf.getPassword();
        
        // When no manager is passed, a default ADCConnectionManager allocates connections.
        if (cm != null) {
            m_oConnectionManager = cm;
        } else {
            //Create a default connection manager.
            m_oConnectionManager = new ADCConnectionManager();
        }
    }

    /**
     * Provides the CCI Connection. This method is same as the
     * other getConnection method but does not take the connection specification
     * parameter.
     * @return Connection to the adapter that provides the client access to BAM records
     * and operations
     * @exception ResourceException ResourceException wraps any allocation failures
     * while getting a new connection.
     */
    public Connection getConnection() throws ResourceException {
        System.out.println("In ADCSOAPConnectionFactory -> getConnection() <<< >>>");
        LOG.finest(this.getClass().getName() + ":in getConnection method.");
        // Null request info means every connection is requested with the same parameters. The
        // manager must return an IADCSOAPConnection, or the cast fails.
        IADCSOAPConnection sc =
            (IADCSOAPConnection) m_oConnectionManager.allocateConnection(m_oADCSOAPManagedConnectionFactory,
                                      null);
        // Injected on each allocation; if setLogger or setXMLRecordFactory has not been called
        // yet, the handle gets null.
        sc.setLogger(m_oLogger);
        sc.setRecordFactory(m_oXMLRecordFactory);
        return sc;
    }

    /**
     * Provides the CCI Connection. This method is same as the
     * other getConnection method but takes the connection specification
     * parameter.
     * @param connSpec Not being used for ADC connection.
     * @return Connection to the adapter that provides the client access to BAM records
     * and operations
     * @exception ResourceException ResourceException wraps any allocation failures
     * while getting a new connection.
     */
    public Connection getConnection(ConnectionSpec connSpec) throws ResourceException {
        // connSpec is ignored; both overloads behave the same.
        return getConnection();
    }

    /**
     * Gets the Meta Data of the Resource Adapter.
     * @return ResourceAdapterMetaData Is the meta data about the BAM adapter
     * resource adapter.
     */
    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        return new ADCAdapterMetaData();
    }

    /**
     * Allows retrieval of the ResourceAdapter class name.
     * @return Name of the ResourceAdapter class of the BAM adapter,
     * i.e., oracle.bam.adapter.adc.ADCResourceAdapter.
     */
    public String getResourceAdapterClassName() {
        return ADCResourceAdapter.class.getName();
    }

    /**
     * Gets the JCA common client interface Record Factory.
     * @return RecordFactory This is the record factory for the ADC.
     * @exception ResourceException
     */
    public RecordFactory getRecordFactory() throws ResourceException {
       // Null until setXMLRecordFactory has been called.
       return m_oXMLRecordFactory;
    }

    /**
     * Sets the JNDI reference to this connection factory instance.
     * @param ref Reference to this connection factory instance.
     */
    public void setReference(Reference ref) {
        m_oReference = ref;
    }

    public Reference getReference() {
        return m_oReference;
    }

    public String getDescription() {
        return "The connection factory provides connections to a BAM ADC";
    }

    public void setXMLRecordFactory(XMLRecordFactory xrf) {
       m_oXMLRecordFactory = xrf;
    }

    /**
     * The log manager is accepted and ignored; logging uses the logger given to setLogger.
     */
    public void setLogManager(LogManager logManager) {
    }

    public Logger getLogger() {
        return m_oLogger;
    }
    public void setLogger(Logger m_oLogger) {
        this.m_oLogger = m_oLogger;
    }

    public String getHostName() {
        return m_strHostName;
    }

    public String getPortNumber() {
        return m_strPortNumber;
    }
    
    public String getIsHTTPSEnabledWebService() {
        return m_strIsHTTPSEnabledWebService;
    }

    public String getUserName() {
        return m_strUserName;
    }

    public String getPassword() {
        return m_strPassword;
    }
}
