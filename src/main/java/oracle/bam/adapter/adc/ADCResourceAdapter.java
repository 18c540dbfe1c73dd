/*
 * Starts the adapter by loading an XML configuration resource into the shared Configuration
 * instance. Container-invoked setters for dataset batching and SOAP batching each store their
 * value in a field and also add it to that instance under a fixed property key. start looks for
 * the configuration first through this class's own class loader and then through the thread
 * context class loader. It throws if neither finds a resource that Configuration accepts. A
 * started flag makes repeated start calls load only once. Endpoint activation and deactivation
 * only log.
 */
package oracle.bam.adapter.adc;

import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

import oracle.bam.adapter.common.configuration.Configuration;

public class ADCResourceAdapter implements ResourceAdapter, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger m_oLogger = Logger.getLogger(ADCResourceAdapter.class.getName());    
    /**
     * Resource paths seen by a class loader always use forward slashes, whatever the platform.
     */
    private static final String RESOURCE_SEPARATOR = "/";
    
    //Batching parameters
    private int m_iBatch_Lower_Limit;
    private int m_iBatch_Upper_Limit;
    private int m_iNumber_Batches;
    private int m_iBatch_Timeout;
    private boolean m_bBlock_On_Batch_Full;
        
    /**
     * SOAP batching settings, following the same pattern under separate Adapter_SOAP property
     * keys.
     */
    private int m_iSOAP_Batch_Lower_Limit;
    private int m_iSOAP_Batch_Upper_Limit;
    private int m_iSOAP_Number_Batches;
    private int m_iSOAP_Batch_Timeout;
    private boolean m_bSOAP_Block_On_Batch_Full;
        
    private static final String CONFIG_DIRECTORY_NAME = "config";
    /**
     * Resolved under the config directory relative to a class loader's roots, not against the file
     * system.
     */
    private static final String CONFIG_FILE_NAME = "BAMAdapterConfig.xml";
    /**
     * Only stored and returned by its accessors; no logger level is changed from it in this class.
     */
    private String m_oLogLevel = null;
    /**
     * Becomes true only after a successful load, so later start calls skip loading.
     * setAdapterStarted can also change it directly.
     */
    private boolean m_bIsStarted = false;
    private ResourceAdapterMetaData m_oAdapterMetaData = null;

    public ADCResourceAdapter() {
        super();
    }

    @Override
    public void endpointActivation(MessageEndpointFactory endpointFactory, ActivationSpec activationSpec) throws ResourceException {
        System.out.println("In ADCResourceAdapter -> endPointActivation()");
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, MessageFormat.format("endpointActivation entered. endpointFactory: {0} activationSpec: {1}", endpointFactory, activationSpec));
        }
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, "endpointActivation returning.");
        }        
    }

    @Override
    public void endpointDeactivation(MessageEndpointFactory endpointFactory, ActivationSpec activationSpec) {
        System.out.println("In ADCResourceAdapter -> endPointDeactivation()");
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, MessageFormat.format("endpointDeactivation entered. endpointFactory: {0} activationSpec: {1}", endpointFactory, activationSpec));
        }
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, "endpointDeactivation returning.");
        }        
    }

    @Override
    public XAResource[] getXAResources(ActivationSpec[] activationSpec) throws ResourceException {
        return null;
    }

    @Override
    public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
        // The level check avoids building the formatted message, including the full system
        // property listing below, when FINEST is off.
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, MessageFormat.format("start entered. bootstrapContext: {0} isStarted: {1}", ctx, m_bIsStarted));
        }
        System.out.println("In ADCResourceAdapter -> start()");

        // After a successful start, later calls neither recreate the metadata nor reload the
        // configuration. A failed start leaves the flag false, so the next start tries loading
        // again.
        if (!m_bIsStarted) {
            if (m_oLogger.isLoggable(Level.FINE)) {
              m_oLogger.log(Level.FINE, "starting ADC adapter");
            }
            if (m_oLogger.isLoggable(Level.FINEST)) {
                m_oLogger.log(Level.FINEST, MessageFormat.format("System properties: {0}", System.getProperties()));
            }
            // Metadata is created before the load, so it is set even when the load fails and start
            // throws.
            this.m_oAdapterMetaData = new ADCAdapterMetaData();
            
            // Both a missing resource and a rejected one end up here with no underlying cause
            // attached, because the loader only reports a boolean.
            if (!loadConfigFromClassLoaders())
                throw new ResourceAdapterInternalException("Unable to load ADC adapter configuration");

            m_bIsStarted = true;
        }

        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, "start returning.");
        }        
        
    }

    @Override
    public void stop() {
    }

    private boolean loadConfigFromClassLoaders() {
        System.out.println("In ADCResourceAdapter -> loadConfigFromClassLoaders()");
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, "loadConfigFromClassLoaders entered.");
        }
        boolean bRetval = false;

        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, "Attempting to load configuration from ClassLoader");
        }
        // This class's loader is tried first, so a resource it can see takes precedence. The
        // context loader is consulted only when that attempt returns false, whether the resource
        // was missing or rejected.
        bRetval = loadConfigFromClassLoader(this.getClass().getClassLoader(), CONFIG_DIRECTORY_NAME, CONFIG_FILE_NAME);      

        if (!bRetval) {
            if (m_oLogger.isLoggable(Level.FINEST)) {
                m_oLogger.log(Level.FINEST, "Attempting to load configuration from context ClassLoader");
            }
            bRetval = loadConfigFromClassLoader(Thread.currentThread().getContextClassLoader(), CONFIG_DIRECTORY_NAME, CONFIG_FILE_NAME);
        }
        return bRetval;
    }

    /**
     * Returns true only when the resource is found and Configuration.initInstance completes
     * without throwing. A null file name, a missing resource and a parse failure all give false.
     */
    private boolean loadConfigFromClassLoader(ClassLoader oClassLoader, String strConfigDirectoryName, String strConfigFileName) {
        System.out.println("In ADCResourceAdapter -> loadConfigFromClassLoader() with strConfigDirectoryName  " + strConfigDirectoryName + "and strConfigFileName " +strConfigFileName);
        if (m_oLogger.isLoggable(Level.FINEST)) {
            m_oLogger.log(Level.FINEST, MessageFormat.format("loadConfigFromClassLoader entered. ClassLoader: {0} ConfigDirectoryName: {1}  ConfigFileName: {2}", oClassLoader, strConfigDirectoryName, strConfigFileName));
        }
        boolean bRetval = false;
        
        if (strConfigFileName != null) {
            final String strResourceName = strConfigDirectoryName + RESOURCE_SEPARATOR + strConfigFileName;
            // getResourceAsStream returns null when the resource is absent, and that is treated as
            // an ordinary miss rather than an error.
            final InputStream oStream = oClassLoader.getResourceAsStream(strResourceName);
            if (oStream != null) {
                if (m_oLogger.isLoggable(Level.FINEST)) {
                    m_oLogger.log(Level.FINEST, MessageFormat.format("Attempting to load configuration resource {0}", strResourceName));
                }

                try {
                    // Any exception, runtime ones included, is caught and logged and becomes a
                    // false return, so the caller can go on to the next class loader.
                    Configuration.initInstance(oStream);
                    bRetval = true;
                }                 
                catch (Exception ex) {
                    if (m_oLogger.isLoggable(Level.WARNING)) {
                        m_oLogger.log(Level.WARNING, MessageFormat.format("Unable to load internal configuration resource {0} because {1}", strResourceName, ex), ex);
                    }
                }
                finally {
                    // The stream is closed whether or not initialisation succeeded. A failure
                    // while closing is swallowed, so it cannot change the result already decided.
                    try {
                        oStream.close();
                    }
                    catch (Exception e) {
                        //ignore
                    }
                }                
            }
        }

        return bRetval;
    }  

    @Override
    public boolean equals(Object obj) {
        // Any two instances of exactly this class are equal whatever their settings; an instance
        // of a subclass is not equal to one of this class.
        return obj != null && obj.getClass().equals(this.getClass());
    }

    @Override
    public int hashCode() {
        // Equal adapters are instances of one class, so they share its hash.
        return getClass().hashCode();
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public static Logger getLogger() {
        return m_oLogger;
    }

    public static String getRESOURCE_SEPARATOR() {
        return RESOURCE_SEPARATOR;
    }

    public void setLogLevel(String value) {
    m_oLogLevel = value;
  }

  public String getLogLevel() {
    return m_oLogLevel;
  }

    /**
     * Setting this to true before start makes start skip configuration loading; setting it to
     * false makes the next start load again.
     */
    public void setAdapterStarted(boolean m_bIsStarted) {
        this.m_bIsStarted = m_bIsStarted;
    }

    public boolean isAdapterStarted() {
        return m_bIsStarted;
    }

    public void setAdapterMetaData(ResourceAdapterMetaData m_oAdapterMetaData) {
        this.m_oAdapterMetaData = m_oAdapterMetaData;
    }

    public ResourceAdapterMetaData getAdapterMetaData() {
        return m_oAdapterMetaData;
    }

	/**
	 * Each value is added to the shared Configuration instance as text. For example,
	 * setBatch_Lower_Limit(50) adds ActiveDataCache_Datasets_Batching_Limit_Lower with value "50".
	 */
	public void setBatch_Lower_Limit(int m_iBatch_Lower_Limit) {
		this.m_iBatch_Lower_Limit = m_iBatch_Lower_Limit;
        Configuration.getInstance().addProperty("ActiveDataCache_Datasets_Batching_Limit_Lower", String.valueOf(this.m_iBatch_Lower_Limit));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Batch Lower Limit:"+this.m_iBatch_Lower_Limit);
	}

	/**
	 * Getters return only the fields, so values that came from the loaded configuration file are
	 * not reflected here.
	 */
	public int getBatch_Lower_Limit() {
		return m_iBatch_Lower_Limit;
	}

	public void setBatch_Upper_Limit(int m_iBatch_Upper_Limit) {
		this.m_iBatch_Upper_Limit = m_iBatch_Upper_Limit;
        Configuration.getInstance().addProperty("ActiveDataCache_Datasets_Batching_Limit_Upper", String.valueOf(this.m_iBatch_Upper_Limit));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Batch Upper Limit:"+this.m_iBatch_Upper_Limit);
	}

	public int getBatch_Upper_Limit() {
		return m_iBatch_Upper_Limit;
	}

	public void setNumber_Batches(int m_iNumber_Batches) {
		this.m_iNumber_Batches = m_iNumber_Batches;
        // The count is written under the PendingCalls key, not under a key named for a number of
        // batches.
        Configuration.getInstance().addProperty("ActiveDataCache_Datasets_Batching_Limit_PendingCalls", String.valueOf(this.m_iNumber_Batches));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Number of Batches:"+this.m_iNumber_Batches);
	}

	public int getNumber_Batches() {
		return m_iNumber_Batches;
	}

	public void setBatch_Timeout(int m_iBatch_Timeout) {
		this.m_iBatch_Timeout = m_iBatch_Timeout;
        // The integer is passed through as text with no unit conversion, so its meaning is set by
        // whatever reads this key.
        Configuration.getInstance().addProperty("ActiveDataCache_Datasets_Batching_Timeout", String.valueOf(this.m_iBatch_Timeout));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Batch Timeout:"+this.m_iBatch_Timeout);
	}

	public int getBatch_Timeout() {
		return m_iBatch_Timeout;
	}

	public void setBlock_On_Batch_Full(boolean m_bBlock_On_Batch_Full) {
		this.m_bBlock_On_Batch_Full = m_bBlock_On_Batch_Full;
        // Besides the flag, this chooses the data store client retry settings. false adds interval
        // "2000" with "0" maximum retries; true adds "240000" with "24". Whichever branch ran last
        // supplied the most recent pair.
        Configuration.getInstance().addProperty("ActiveDataCache_Datasets_Batching_BlockOnBatchFull", String.valueOf(this.m_bBlock_On_Batch_Full));
        
        if(!this.m_bBlock_On_Batch_Full) 
        {
            Configuration.getInstance().addProperty("Client_DataStoreServer_ConnectionRetryInterval", "2000");	
        	Configuration.getInstance().addProperty("Client_DataStoreServer_MaxConnectionRetries", "0");	
        }
        else
        {
            Configuration.getInstance().addProperty("Client_DataStoreServer_ConnectionRetryInterval", "240000");
        	Configuration.getInstance().addProperty("Client_DataStoreServer_MaxConnectionRetries", "24");
        }
        
        // The message reports only the configured flag, not that any batch is actually full.
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Batch is full:"+this.m_bBlock_On_Batch_Full);      
	}

	public boolean isBlock_On_Batch_Full() {
		return m_bBlock_On_Batch_Full;
	}

	/**
	 * The SOAP setters follow the dataset pattern but add Adapter_SOAP keys.
	 */
	public void setSOAP_Batch_Lower_Limit(int m_iSOAP_Batch_Lower_Limit) {
		this.m_iSOAP_Batch_Lower_Limit = m_iSOAP_Batch_Lower_Limit;
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_Limit_Lower", String.valueOf(this.m_iSOAP_Batch_Lower_Limit));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "SOAP_Batch_Lower_Limit:"+this.m_iSOAP_Batch_Lower_Limit);
	}

	public int getSOAP_Batch_Lower_Limit() {
		return m_iSOAP_Batch_Lower_Limit;
	}

	public void setSOAP_Batch_Upper_Limit(int m_iSOAP_Batch_Upper_Limit) {
		this.m_iSOAP_Batch_Upper_Limit = m_iSOAP_Batch_Upper_Limit;
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_Limit_Upper", String.valueOf(this.m_iSOAP_Batch_Upper_Limit));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "SOAP_Batch_Upper_Limit:"+this.m_iSOAP_Batch_Upper_Limit);
	}

	public int getSOAP_Batch_Upper_Limit() {
		return m_iSOAP_Batch_Upper_Limit;
	}

	public void setSOAP_Number_Batches(int m_iSOAP_Number_Batches) {
		this.m_iSOAP_Number_Batches = m_iSOAP_Number_Batches;
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_Limit_PendingCalls", String.valueOf(this.m_iSOAP_Number_Batches));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "Adapter_SOAP_Batching_Limit_PendingCalls:"+this.m_iSOAP_Number_Batches);
	}

	public int getSOAP_Number_Batches() {
		return m_iSOAP_Number_Batches;
	}

	public void setSOAP_Batch_Timeout(int m_iSOAP_Batch_Timeout) {
		this.m_iSOAP_Batch_Timeout = m_iSOAP_Batch_Timeout;
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_Timeout", String.valueOf(this.m_iSOAP_Batch_Timeout));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "SOAP_Batch_Timeout:"+this.m_iSOAP_Batch_Timeout);
	}

	public int getSOAP_Batch_Timeout() {
		return m_iSOAP_Batch_Timeout;
	}

	/**
	 * Unlike setBlock_On_Batch_Full, this adds no retry interval or retry count properties.
	 */
	public void setSOAP_Block_On_Batch_Full(boolean m_bSOAP_Block_On_Batch_Full) {
		this.m_bSOAP_Block_On_Batch_Full = m_bSOAP_Block_On_Batch_Full;
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_BlockOnBatchFull", String.valueOf(this.m_bSOAP_Block_On_Batch_Full));
        if (m_oLogger.isLoggable(Level.FINEST)) 
        	m_oLogger.log(Level.FINEST, "setSOAP_Block_On_Batch_Full:"+this.m_bSOAP_Block_On_Batch_Full);
	}

	public boolean isSOAP_Block_On_Batch_Full() {
		return m_bSOAP_Block_On_Batch_Full;
	}
    
}
