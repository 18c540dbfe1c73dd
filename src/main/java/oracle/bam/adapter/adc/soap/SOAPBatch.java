package oracle.bam.adapter.adc.soap;

import java.util.logging.Level;

import oracle.bam.adapter.common.batching.Batch;
import oracle.beam.common.logging.Log;

/**
 * Batch whose queued entries all go to the service in a single batch call.
 */
public class SOAPBatch extends Batch <SOAPPayloadBean> {
  private SOAPBatchProcessor m_oBatchProcessor = null;

  /**
   *
   * @param in_oBatchProcessor
   */
  protected SOAPBatch(SOAPBatchProcessor in_oBatchProcessor){
    super (in_oBatchProcessor);
    m_oBatchProcessor = in_oBatchProcessor;
  }

  /**
   * Flush
   * @return
   * @throws java.lang.Exception
   */
  protected int flush() throws Exception {
    int iCountOperations = 0;
    SOAPPayloadBean data = null;
    String strDataObjectName = null;
    String strUserName = m_oBatchProcessor.getUserName();
    String strPassword = m_oBatchProcessor.getPassword();
    //construct the wrapper that will contain all the insert/update payloads
    StringBuffer oPayload = new StringBuffer();
    oPayload.append("<payload>");
    //for each insert/update in this batch, extract the required params and
    //add the insert/update to the wrapper
    for(int i=0; i<getSize(); i++){
        data = getEntry(i);
        //get the data object name of the operation. all operations must have this
        //data object name.
        if(strDataObjectName == null){
          strDataObjectName = data.getInteractionSpec().getDataObjectName();
        }
        // Payloads are concatenated as they are. Two entries "<a/>" and "<b/>" give
        // "<payload><a/><b/></payload>".
        oPayload.append(data.getPayload());
    }
    oPayload.append("</payload>");
    //logging for debugging
    System.out.println ("FLUSHING: " +
                        "BATCH[" + getSerialNumber () + "] " +
                        "SIZE[" + getSize() + "] " +
                        "DATA OBJECT[" + strDataObjectName + "] " +
                        "PAYLOAD[" + oPayload.toString () + "]");
    if (m_oBatchProcessor.getLogger().isLoggable (Level.FINEST)){
      m_oBatchProcessor.getLogger ().log (Level.FINEST, 
                                          Log.tid() + "FLUSHING: " +
                                          "BATCH[" + getSerialNumber () + "] " +
                                          "SIZE[" + getSize() + "] " +
                                          "DATA OBJECT[" + strDataObjectName + "] " +
                                          "PAYLOAD[" + oPayload.toString () + "]");
    }
    //invoking the webservice to do the call the batch operation
    DOOperationsDispatch oProxy = m_oBatchProcessor.getProxy();
    oProxy.batch(strDataObjectName, oPayload.toString());
    //the returned result is not evaluated; a call that does not throw counts as success
    iCountOperations = getSize();
    return iCountOperations;
  }
}
