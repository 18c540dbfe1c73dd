/*
 * Configures a batch processor for the SOAP data-object service and supplies the batches it
 * flushes. Batching limits, timeouts and retry settings are read from Configuration into static
 * fields when the class loads. The constructor copies them into each instance through inherited
 * setters. It also builds the endpoint address from host, port and an HTTPS flag, and creates one
 * DOOperationsDispatch that every batch shares. newBatch hands out SOAPBatch objects, which read
 * the credentials, logger and that dispatcher back through the getters here; getNextElement is a
 * standalone DOM helper.
 */
package oracle.bam.adapter.adc.soap;

import java.util.logging.Logger;

import oracle.bam.adapter.common.batching.Batch;
import oracle.bam.adapter.common.batching.BatchProcessor;
import oracle.bam.adapter.common.configuration.ConfigParameterName;
import oracle.bam.adapter.common.configuration.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPBatchProcessor
  extends BatchProcessor <SOAPPayloadBean> {

  /**
   * Shared with SOAPBatch through getLogger, which uses it for FINEST flush tracing.
   */
  private static Logger s_oLogger =
    Logger.getLogger (SOAPBatchProcessor.class.getName());

  /**
   * Default values for the configuration reads below; they pass unchanged to the BatchProcessor
   * setters, which define what each number means.
   */
  private static final int        DEFAULT_PENDING_CALLS_LIMIT                 = 10;
  private static final int        DEFAULT_ROWS_PER_BATCH_LOWER_LIMIT          = 1000;            
  private static final int        DEFAULT_ROWS_PER_BATCH_UPPER_LIMIT          = 5000;                
  private static final int        DEFAULT_BATCH_TIMEOUT                       = 5000;                     
  private static final int        DEFAULT_ROWS_PER_FLUSH_ON_DEMAND            = 1000;
  private static final long       DEFAULT_RETRY_INTERVAL                      = 30000;
  private static final long       DEFAULT_MAX_RETRY_INTERVAL                  = 3600000;
  private static final int        DEFAULT_MAXIMUM_RETRIES                     = Integer.MAX_VALUE;
  private static final boolean    DEFAULT_SUSPEND_ON_DISCONNECT               = false;
  private static final boolean    DEFAULT_BLOCK_ON_BATCH_FULL                 = true;
  private static final int        DEFAULT_THREAD_PRIORITY                     = Thread.NORM_PRIORITY;
  
  /**
   * Configuration keys, one per setting; each is paired with the DEFAULT_ constant of the same
   * role in the reads below.
   */
  private static final ConfigParameterName    PENDING_CALLS_LIMIT_PARAM_NAME         = 
    new ConfigParameterName ("Adapter_SOAP_Batching_Limit_PendingCalls");
  private static final ConfigParameterName    ROWS_PER_BATCH_LOWER_LIMIT_PARAM_NAME  = 
    new ConfigParameterName ("Adapter_SOAP_Batching_Limit_Lower");
  private static final ConfigParameterName    ROWS_PER_BATCH_UPPER_LIMIT_PARAM_NAME  = 
    new ConfigParameterName ("Adapter_SOAP_Batching_Limit_Upper");
  private static final ConfigParameterName    BATCH_TIMEOUT_PARAM_NAME               = 
    new ConfigParameterName ("Adapter_SOAP_Batching_Timeout");
  private static final ConfigParameterName    ROWS_PER_FLUSH_ON_DEMAND_PARAM_NAME    = 
    new ConfigParameterName ("Adapter_SOAP_Batching_FlushOnDemand_Limit");
  private static final ConfigParameterName    RETRY_INTERVAL_PARAM_NAME              = 
    new ConfigParameterName ("Adapter_SOAP_Batching_RetryInterval");
  private static final ConfigParameterName    MAX_RETRY_INTERVAL_PARAM_NAME          = 
    new ConfigParameterName ("Adapter_SOAP_Batching_MaxRetryInterval");
  private static final ConfigParameterName    MAXIMUM_RETRIES_PARAM_NAME             = 
    new ConfigParameterName ("Adapter_SOAP_Batching_MaximumRetries");
  private static final ConfigParameterName    SUSPEND_ON_DISCONNECT_PARAM_NAME       = 
    new ConfigParameterName ("Adapter_SOAP_Batching_SuspendOnDisconnect");
  private static final ConfigParameterName    BLOCK_ON_BATCH_FULL_PARAM_NAME         = 
    new ConfigParameterName ("Adapter_SOAP_Batching_BlockOnBatchFull");
  private static final ConfigParameterName    THREAD_PRIORITY_PARAM_NAME             = 
    new ConfigParameterName ("Adapter_SOAP_Batching_ThreadPriority");
  
  /**
   * Read once, when the class is initialized: every processor created later gets these same
   * values, and configuration changes made after that are not seen. The DEFAULT_ constant is
   * passed as the default value argument.
   */
  private static int    s_iPendingCallsLimit        = Configuration.getInstance ().getIntParameterValue (PENDING_CALLS_LIMIT_PARAM_NAME, 
                                                                                                              DEFAULT_PENDING_CALLS_LIMIT);  
  private static int    s_iRowsPerBatchLowerLimit   = Configuration.getInstance ().getIntParameterValue (ROWS_PER_BATCH_LOWER_LIMIT_PARAM_NAME, 
                                                                                                              DEFAULT_ROWS_PER_BATCH_LOWER_LIMIT); 
  private static int    s_iRowsPerBatchUpperLimit   = Configuration.getInstance ().getIntParameterValue (ROWS_PER_BATCH_UPPER_LIMIT_PARAM_NAME, 
                                                                                                              DEFAULT_ROWS_PER_BATCH_UPPER_LIMIT);
  private static int    s_iBatchTimeout             = Configuration.getInstance ().getIntParameterValue (BATCH_TIMEOUT_PARAM_NAME, 
                                                                                                              DEFAULT_BATCH_TIMEOUT);
  private static int    s_iRowsPerFlushOnDemand     = Configuration.getInstance ().getIntParameterValue (ROWS_PER_FLUSH_ON_DEMAND_PARAM_NAME, 
                                                                                                              DEFAULT_ROWS_PER_FLUSH_ON_DEMAND);
  private static long   s_lRetryInterval            = Configuration.getInstance ().getLongParameterValue (RETRY_INTERVAL_PARAM_NAME, 
                                                                                                              DEFAULT_RETRY_INTERVAL);          
  private static long   s_lMaxRetryInterval         = Configuration.getInstance ().getLongParameterValue (MAX_RETRY_INTERVAL_PARAM_NAME, 
                                                                                                              DEFAULT_MAX_RETRY_INTERVAL);
  private static int    s_iMaximumRetries           = Configuration.getInstance ().getIntParameterValue (MAXIMUM_RETRIES_PARAM_NAME, 
                                                                                                              DEFAULT_MAXIMUM_RETRIES);
  private static boolean s_bSuspendOnDisconnect     = Configuration.getInstance ().getBoolParameterValue (SUSPEND_ON_DISCONNECT_PARAM_NAME, 
                                                                                                              DEFAULT_SUSPEND_ON_DISCONNECT);
  private static boolean s_bBlockOnBatchFull        = Configuration.getInstance ().getBoolParameterValue (BLOCK_ON_BATCH_FULL_PARAM_NAME, 
                                                                                                              DEFAULT_BLOCK_ON_BATCH_FULL);  
  private static int     s_iThreadPriority          = Configuration.getInstance ().getIntParameterValue (THREAD_PRIORITY_PARAM_NAME, 
                                                                                                              DEFAULT_THREAD_PRIORITY);  
  /**
   * Built by the constructor from host and port only; the credentials are left out of it.
   */
  private String m_oDescription = null;
  /**
   * Kept for SOAPBatch.flush, which fetches them before each call; the dispatcher received the
   * same values at construction.
   */
  private String m_strUserName;
  private String m_strPassword;
  /**
   * One dispatcher per processor, created in the constructor and reused by every batch this
   * processor flushes.
   */
  private DOOperationsDispatch m_oProxy = null;
  /**
   * Set and read only through the accessors below; SOAPBatch.flush takes its data object name from
   * the first entry of each batch, not from this field.
   */
  private String dataObjectName;
  
  /**
   * Returns the logger
   * @return logger
   */
  protected Logger getLogger () {
    return s_oLogger;
  }

  /**
   * Returns the description
   * @return description
   */
  public String getDescription () {
    return m_oDescription;
  }

  /**
   * Returns the user name
   * @return
   */
  public String getUserName(){
    return m_strUserName;
  }
  
  /**
   * Returns the password
   * @return
   */
  public String getPassword(){
    return m_strPassword;
  }
  
  /**
   * Returns the data object name
   * @return
   */
    public String getDataObjectName() {
        return dataObjectName;
    }

  /**
   * Creates a new batch bound to this processor
   * @return new batch
   */
  protected Batch <SOAPPayloadBean> newBatch () {
    // Each batch keeps a reference back to this processor, which is how flush reaches getProxy,
    // getUserName, getPassword and getLogger.
    return new SOAPBatch (this);
  }

  /**
   * Returns the web service dispatcher
   * @return dispatcher
   */
  protected DOOperationsDispatch getProxy(){
    return m_oProxy;
  }

  /**
   * Sets the data object name
   * @param dataObjectName
   */
    public void setDataObjectName(String dataObjectName) {
        this.dataObjectName = dataObjectName;
    }
  
  /**
   * 
   * @param strHostName
   * @param strPortNumber
   * @param isHTTPSEnabled
   * @param strUserName
   * @param strPassword
   */
  public SOAPBatchProcessor (String strHostName, String strPortNumber, String isHTTPSEnabled, String strUserName, String strPassword) {
    m_strUserName = strUserName;
    m_strPassword = strPassword;
    // Copies the class-wide configured values into this instance through the base class setters.
    setPendingCallsLimit (s_iPendingCallsLimit);
    setRowsPerBatchLowerLimit (s_iRowsPerBatchLowerLimit);
    setRowsPerBatchUpperLimit (s_iRowsPerBatchUpperLimit);
    setBatchTimeout (s_iBatchTimeout);
    setRowsPerFlushOnDemand (s_iRowsPerFlushOnDemand);
    setRetryInterval (s_lRetryInterval);
    setMaxRetryInterval (s_lMaxRetryInterval);
    setMaximumRetries (s_iMaximumRetries);
    setSuspendOnDisconnect (s_bSuspendOnDisconnect);
    setBlockOnBatchFull (s_bBlockOnBatchFull);
    setThreadPriority (s_iThreadPriority);
    m_oDescription = "HOST[" + strHostName + "] PORT[" + strPortNumber + "]";
    // Address without a scheme: with host h and port 9001 it begins ://h:9001/, followed by the
    // service path and a WSDL query, and the branch below adds the scheme in front.
    String strEndPointURL = "://" + strHostName + ":" + strPortNumber  +
                            "/OracleBAMWS/WebServices/DataObjectOperationsByID?WSDL";
    // Only the text true, in any letter case, selects https; null, empty text or any other value
    // such as yes selects http.
    if(isHTTPSEnabled!=null && isHTTPSEnabled.equalsIgnoreCase("true")){
      strEndPointURL = "https" + strEndPointURL;
    }else{
      strEndPointURL = "http" + strEndPointURL;
    }
    // Built last, from the finished address and the same credentials stored above.
    m_oProxy = new DOOperationsDispatch(strEndPointURL, strUserName, strPassword);
   }
  
  /**
   * Returns the first child element of a collection element, or the element itself
   * @param oElement
   * @return
   * @throws java.lang.Exception
   */
  public static Element getNextElement (Element oElement)
    throws Exception {
    String strElementName = oElement.getTagName ();
    Element oElementTag = null;
    // A tag name containing Collection anywhere, for example EmployeeCollection, marks a wrapper;
    // the test is case-sensitive, so collection does not match.
    if (strElementName != null && strElementName.indexOf("Collection") > -1) {
      NodeList list = oElement.getChildNodes();
      // Skips text, comment and other non-element nodes, such as whitespace between tags, and
      // stops at the first element child.
      for (int i = 0; i < list.getLength(); i++) {
          Node oNode = list.item(i);
          if (oNode.getNodeType() == Node.ELEMENT_NODE) {
            oElementTag = (Element) oNode;
            break;
          }
      }
      // Null when the wrapper has no element children.
      return oElementTag;
    }else{
      // A tag without Collection in its name is returned as given.
      oElementTag = oElement;
      return oElementTag;
    }
  }  
}
