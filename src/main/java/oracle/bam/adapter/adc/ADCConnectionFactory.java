/*
 * Hands out CCI connections by asking a connection manager to allocate one from the SOAP managed
 * connection factory given at construction, then gives each connection the logger and XML record
 * factory held here. The manager is the one the container supplies, or a local one when none is
 * given. Host, port, user and password are copied from the managed factory once, in the
 * constructor, so later changes to that factory do not show in these getters. The record factory
 * and logger are read on each getConnection call, so only connections obtained after
 * setXMLRecordFactory or setLogger receive those values; before that, both are null.
 */
package oracle.bam.adapter.adc;

import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

import oracle.bam.adapter.adc.soap.ADCSOAPManagedConnectionFactory;
import oracle.bam.adapter.adc.soap.IADCSOAPConnection;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.api.record.XMLRecordFactory;

public class ADCConnectionFactory implements RMIConnectionFactory {
	private static final long serialVersionUID = 1L;
	private ADCSOAPManagedConnectionFactory m_oADCSOAPManagedConnectionFactory;
	private ConnectionManager m_oConnectionManager;
	private Reference m_oReference;

	private String m_strHostName;
	private String m_strPortNumber;
	private String m_strInstanceName;
	private String m_strIsClustered;
	private String m_strUserName;
	private String m_strPassword;
	private String m_strIsHTTPSEnabledWebService;

	private XMLRecordFactory m_oXMLRecordFactory;

	private transient Logger m_oLogger;
	private static final transient Logger LOG = Logger.getLogger(ADCConnectionFactory.class.getName());
	
	
	/**
	 * A null manager means no container manages connections, so the local ADCConnectionManager is
	 * used instead; it creates a new managed connection on every request.
	 */
	public ADCConnectionFactory(ADCSOAPManagedConnectionFactory mcf, ConnectionManager cm) {
		System.out.println("In ADCRMIConnectionFactory -> Constructor <<<jdoe>>>");
		LOG.finest(this.getClass().getName() + ":In ADCConnectionFactory method.");		
		m_oADCSOAPManagedConnectionFactory = mcf;
		// Instance name and the clustered flag are not copied here, so their getters return null.
		// The HTTPS flag is set to the string "false" rather than read from the factory.
		m_strHostName = mcf.getHostName();
		m_strPortNumber = mcf.getPortNumber();
		m_strIsHTTPSEnabledWebService = "false";
		m_strUserName = mcf.getUserName();
		m_strPassword = mcf.getPassword();

		if (cm != null) {
			m_oConnectionManager = cm;
		} else {
			m_oConnectionManager = new ADCConnectionManager();
		}
	}
	
	
	@Override
	public Connection getConnection() throws ResourceException {
		System.out.println("In ADCRMIConnectionFactory -> getConnection() <<< >>>");
		LOG.finest(this.getClass().getName() + ":in getConnection method.");
		// The cast expects the manager to return an IADCSOAPConnection handle; any other type
		// raises ClassCastException. Null request info means every allocation asks for the same
		// default connection.
		IADCSOAPConnection sc = (IADCSOAPConnection) m_oConnectionManager
				.allocateConnection(m_oADCSOAPManagedConnectionFactory, null);
		sc.setLogger(m_oLogger);
		sc.setRecordFactory(m_oXMLRecordFactory);
		return sc;
	}

	@Override
	public Connection getConnection(ConnectionSpec connSpec) throws ResourceException {
		// The spec is ignored, so nothing it carries changes the connection returned.
		return getConnection();
	}

	@Override
	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		return new ADCAdapterMetaData();
	}

	public String getResourceAdapterClassName() {
		return ADCResourceAdapter.class.getName();
	}

	@Override
	public RecordFactory getRecordFactory() throws ResourceException {
		return m_oXMLRecordFactory;
	}

	@Override
	public void setReference(Reference ref) {
		m_oReference = ref;
	}

	public Reference getReference() {
		return m_oReference;
	}

	@Override
	public String getDescription() {
		return "The connection factory provides connections to a BAM ADC";
	}

	@Override
	public void setXMLRecordFactory(XMLRecordFactory xrf) {
		m_oXMLRecordFactory = xrf;
	}

	/**
	 * The log manager is not kept; connections only receive the Logger passed to setLogger.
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

	public String getPassword() {
		return m_strPassword;
	}

	public String getInstanceName() {
		return m_strInstanceName;
	}

	public String getIsClustered() {
		return m_strIsClustered;
	}

	public String getPortNumber() {
		return m_strPortNumber;
	} 

	public String getUserName() {
		return m_strUserName;
	} 
	public String getIsHTTPSEnabledWebService() {
		return m_strIsHTTPSEnabledWebService;
	}
}
