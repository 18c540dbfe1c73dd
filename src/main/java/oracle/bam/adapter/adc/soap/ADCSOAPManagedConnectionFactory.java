package oracle.bam.adapter.adc.soap;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import oracle.bam.adapter.adc.security.ContainerCredential;

/**
 * ADCSOAPManagedConnectionFactory implements the
 * ManagedConnectionFactory interface.
 *
 */

public class ADCSOAPManagedConnectionFactory 
implements ManagedConnectionFactory, Serializable {

    private PrintWriter m_oLogWriter;
    private String m_strHostName = "";
    private String m_strPortNumber = "";
    /**
     * The HTTPS flag is a string, not a boolean, and defaults to "false".
     */
    private String m_strIsHTTPSEnabledWebService = "false"; 
    private String m_strUserName = "";
    @Deprecated
    private String m_strPassword = "";
    @Deprecated
    private String m_strInstanceName = "";
    /**
     * Holds one batch processor bean per data object name, created lazily by getBatchProcessBean.
     */
    private ConcurrentHashMap<String, SOAPBatchProcessorBean> m_oBatchPayload = 
        new ConcurrentHashMap<String, SOAPBatchProcessorBean>();


    /**
     * The logger is static, so it is never part of the serialized state.
     */
    private static final transient Logger m_oLog = 
    Logger.getLogger(ADCSOAPManagedConnectionFactory.class.getName());

    private static final long serialVersionUID = 1L;

    private static Object m_oLock = new Object();

    /**
     * Create a Connection Factory instance. The Connection Factory 
     * instance is initialized with the passed in ConnectionManager 
     * from the application server.
     *
     * @param connectionManager ConnectionManager assigned by
     *                          the application server
     * @return Generic Connection Factory instance
     *
     * @throws ResourceException Generic exception if
     * creation of the Connection Factory instace fails
     */
    public Object createConnectionFactory(ConnectionManager connectionManager) 
    throws ResourceException {
        System.out.println("In ADCSOAPManagedConnectionFacotry -> createConnectionFactory <<< >>>");
        m_oLog.finest(this.getClass().getName() + 
                      ": In createConnectionFactory(ConnectionManager connectionManager) method.");
        // Any exception from getConnection or close propagates, so a factory that cannot connect
        // is never returned.
        ADCSOAPConnectionFactory cf = 
            new ADCSOAPConnectionFactory(this, connectionManager);
        // Exercise the connection to see that it works
        Connection oConnection = cf.getConnection();
        oConnection.close();
        return cf;
    }
 
    /**
     * Create a Connection Factory instance without a ConnectionManager
     * from the application server.
     *
     * @return Generic Connection Factory instance
     *
     * @throws ResourceException Generic exception if
     * creation of the Connection Factory instace fails
     */
    public Object createConnectionFactory() throws ResourceException {
        System.out.println("In ADCSOAPManagedConnectionFactory-> createConnectionFactory()");
        m_oLog.finest(this.getClass().getName() + 
                      ": In createConnectionFactory() method.");
        // Same as the managed variant, but no ConnectionManager is passed to the connection
        // factory.
        ADCSOAPConnectionFactory cf = 
            new ADCSOAPConnectionFactory(this, null);

        // Exercise the connection to see that it works
        Connection oConnection = cf.getConnection();
        oConnection.close();
        
        return cf;
    }

    /**
     * Create a managed connection instance.The connection
     * factory instance is initialized with the passed in connection 
     * request information
     * @param subject To carry out the principal mapping for this 
     * managed connection
     *
     * @param cxRequestInfo ConnectionRequestInfo assigned by
     *                      the application container/server
     * @return ManagedConnection instance
     *
     * @throws ResourceException Generic exception if
     * creation of the Managed Connection instace fails
     */
    @Override
    public ManagedConnection createManagedConnection(Subject subject, 
                                                     ConnectionRequestInfo cxRequestInfo) 
    throws ResourceException {
        System.out.println("In ADCSOAPManagedConnectionFacotry->createManagedConnection <<< >>>");
        m_oLog.finest(this.getClass().getName() + 
                      ": In ADCSOAPManagedConnectionFactory::createConnectionFactory(Subject subject," + 
                      " ConnectionRequestInfo cxRequestInfo) method.");
        // Get the credential from the container's credential mapping
        PasswordCredential oCredential = null;
        try {
            // The credential belongs to the managed connection created here, so callers with other
            // subjects never change it.
            oCredential =
                    ContainerCredential.getContainerCredential(this, subject, 
                                                               cxRequestInfo);
        } catch (Exception e) {
            // Without a mapped credential (no subject, or none for this factory) the connection uses
            // the configured user name and password; the error appears only in FINEST logging.
            m_oLog.finest(this.getClass().getName() + 
                          ": CredentialMapping Exception in ADCSOAPManagedConnectionFactory::createConnectionFactory " + 
                          e.getMessage());
        }
        // The request info and the credential are stored with the managed connection; the subject is
        // used only for the credential lookup above.
        return new ADCSOAPManagedConnection(this, cxRequestInfo, oCredential);
    }


    /**
     * Search through the ManagedConnection set to see if a matched managed 
     * connection already exists for the Subject/ConnectionRequestInfo pair.
     * 
     * Returns a ManagedConnection to the container if the container does 
     * have an existing sharable ManagedConnection that matches the said 
     * Subject/ConnectionRequestInfo pair. Otherwise this 
     * method returns null.
     * 
     * @param connectionSet Non modifiable set of <code>ManagedConnection</code> instances
     * @param subject Caller's subject information
     *
     * @param info ConnectionRequestInfo assigned by
     *             the application container/server
     * @return ManagedConnection instance
     *
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, 
                                                     Subject subject, 
                                                     ConnectionRequestInfo info) 
    throws ResourceException {
        System.out.println("In ADCSOAPManagedConnectionFacotry -> matchedManagedConnections  <<< >>>");
        m_oLog.finest(this.getClass().getName() + 
                      ":In ADCSOAPManagedConnectionFactory::matchManagedConnections method.");

        PasswordCredential oCredential = null;
        try {
            oCredential =
                    ContainerCredential.getContainerCredential(this, subject, 
                                                               info);
        } catch (Exception e) {
            m_oLog.finest(this.getClass().getName() + 
                          ": Credential Mapping Exception in ADCSOAPManagedConnectionFactory::matchManagedConnections " + 
                          e.getMessage());
        }

        // Objects of other types are skipped, and an empty set returns null, which means the
        // container has to create a new managed connection.
        Iterator si = connectionSet.iterator();
        while (si.hasNext()) {
            Object obj = si.next();
            // We are looking for a ADCSOAPManagedConnection object
            if (obj instanceof ADCSOAPManagedConnection) {
                ADCSOAPManagedConnection fmc = (ADCSOAPManagedConnection)obj;
                // Compare the properties
                ADCSOAPManagedConnectionFactory fmcf = 
                    fmc.getManagedConnectionFactory();
                // The owning factory must be equal and the connection must hold the credential mapped
                // for this subject (or none, like this request); request info plays no part in the
                // match. The first match found is returned.
                if (fmcf.equals(this) && Objects.equals(oCredential, fmc.getPasswordCredential())) {
                    m_oLog.finest(this.getClass().getName() + 
                                  " :In ADCSOAPManagedConnectionFactory::matchManagedConnections method: Connection Found!!");
                    return fmc;
                }
            }
        }
        
        return null;
    }

    /**
     * Return true if the ConnectionFactory object associated with this
     * instance and the other object passed in as a parameter have the
     * same attributes.
     * @param other Instance of the other object to check for equality
     *
     * @return TRUE or FALSE
     *
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ADCSOAPManagedConnectionFactory)) {
            return false;
        }
        ADCSOAPManagedConnectionFactory otherMCF = 
            (ADCSOAPManagedConnectionFactory)other;
        // While the host name is unset or empty, equality falls back to identity.
        if (this.getHostName() == null || this.getHostName().equals("")) {
            // return base class compare while the host name is not yet set
            return super.equals(other);
        }
        // Host name, port, HTTPS flag and user name all count. For example, two factories with host
        // "a" but ports "80" and "443" differ. A null host on the other factory gives false.
        return this.getHostName().equals(otherMCF.getHostName())
            && Objects.equals(this.getPortNumber(), otherMCF.getPortNumber())
            && Objects.equals(this.getIsHTTPSEnabledWebService(), otherMCF.getIsHTTPSEnabledWebService())
            && Objects.equals(this.getUserName(), otherMCF.getUserName());
    }


    /**
     *  Returns a hashcode for this MCF object
     *  @return HashCode 
     */
    @Override
    public int hashCode() {
        // Keeps hashCode consistent with the identity fallback in equals: all factories with no
        // host share one constant hash.
        if (this.getHostName() == null || this.getHostName().equals("")) {
            // return hashcode of a class constant. Do not return base 
            //  hashCode() as it will change when host name is later set
            return "ADCSOAPManagedConnectionFactory".hashCode();
        }

        // Equal factories share their host name, so they get the same hash.
        return this.getHostName().hashCode();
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
     * Set the host name where the ADC is deployed
     *
     * @param hostName - New hostname
     */
    public void setHostName(String hostName) {
        m_strHostName = hostName;
    }
    
    /**
     * return if the Web Service call is over HTTPS
     *
     * @return whether the call is HTTPS enabled
     */
    public String getIsHTTPSEnabledWebService() {
        return m_strIsHTTPSEnabledWebService;
    }

    /**
     * Set if the call to webservice enabled using HTTPS
     *
     * @param isHTTPSEnabledWebService - whether the call is HTTPS enabled
     */
    public void setIsHTTPSEnabledWebService(String isHTTPSEnabledWebService) {
        m_strIsHTTPSEnabledWebService = isHTTPSEnabledWebService;
    }

    /**
     * return  the host name where the ADC is deployed
     * return hostname
     */
    public String getHostName() {
        return m_strHostName;
    }

    /**
     * Return the port number for ADC on the host
     * return port number
     */
    public String getPortNumber() {
        return m_strPortNumber;
    }

    /**
     * Set the portNumbe for the ADC on the host running ADC
     *
     * @param portNumber - New HTTP portNumber.
     */
    public void setPortNumber(String portNumber) {
        m_strPortNumber = portNumber;
    }

    /**
     * Get the password
     * return password
     */
    public String getPassword() {
        // The configured password; a managed connection prefers its own container credential.
        return m_strPassword;
    }

    /**
     * Set the password for the ADC server
     *
     * @param password
     */
    public void setPassword(String password) {
        m_strPassword = password;
    }

    /**
     * Get the user name used for HTTP basic authentication
     * return User Name
     */
    public String getUserName() {
        // The configured user name; a managed connection prefers its own container credential.
        return m_strUserName;
    }

    /**
     * Set the username used for HTTP basic authentication
     *
     * @param userName User Name
     */
    public void setUserName(String userName) {
        m_strUserName = userName;
    }


    /**
     * Retrieve the batch processor bean for a data object; a new one uses the configured user name
     * and password.
     * @param dataObjectName Name of the data object
     * @return Batch Processor bean.
     *
     */
    public SOAPBatchProcessorBean getBatchProcessBean(String dataObjectName) {
        return getBatchProcessBean(dataObjectName, getUserName(), getPassword());
    }

    /**
     * Retrieve the batch processor bean for a data object.
     * @param dataObjectName Name of the data object
     * @param strUserName User name a new processor sends its batches with
     * @param strPassword Password a new processor sends its batches with
     * @return Batch Processor bean.
     *
     */
    public synchronized SOAPBatchProcessorBean getBatchProcessBean(String dataObjectName,
                                                                   String strUserName,
                                                                   String strPassword) {
        // The method is synchronized, so the lookup and the put happen together; without it two
        // callers could create two processors for one new data object.
        SOAPBatchProcessorBean oBatchProcBean = 
            m_oBatchPayload.get(dataObjectName);
        if (oBatchProcBean == null) {
            if (m_oLog.isLoggable(Level.FINEST)) {
                m_oLog.log(Level.FINEST, 
                           "In getBatchProcessBean method:" + 
                           getHostName() + ":" + getPortNumber() + 
                           ":HTTPS enabled:" + getIsHTTPSEnabledWebService());
            }
             // Add the hostname , port number and protocol into the SOAPBatchprocessor
            oBatchProcBean = 
                    new SOAPBatchProcessorBean(new SOAPBatchProcessor(getHostName(), 
                                                                        getPortNumber(),
                                                                        getIsHTTPSEnabledWebService(),
                                                                        strUserName,
                                                                        strPassword));

           oBatchProcBean.getBatchProcessor().setDataObjectName(dataObjectName);
            // Gives the processor the class loader that loaded this adapter.
            oBatchProcBean.getBatchProcessor().setAdapterClassLoader(this.getClass().getClassLoader());
            m_oBatchPayload.put(dataObjectName, oBatchProcBean);
            if (m_oLog.isLoggable(Level.INFO)) {
                m_oLog.log(Level.INFO, 
                           "Created a new SOAPBatchProcessorBean for data object:" + 
                           dataObjectName);
            }
        }
        return oBatchProcBean;
    }

    public String getInstanceName() {
        return m_strInstanceName;
    }

    public void setInstanceName(String iName) {
        this.m_strInstanceName = iName;
    }

}
