package oracle.bam.adapter.adc.soap;

/**
 * Holds a data object's batch processor together with the record of a batch-full condition and of
 * the messages skipped while it lasted.
 */
public class SOAPBatchProcessorBean {
    private SOAPBatchProcessor m_oBatchProcessor;
    private boolean m_bBatchFullExceptionReceived = false;
    private int m_iNumberOfMessagesSkipped = 0;

    public SOAPBatchProcessorBean(SOAPBatchProcessor oBatchProcessor) {
        m_oBatchProcessor = oBatchProcessor;
    }

    public SOAPBatchProcessor getBatchProcessor() {
        return m_oBatchProcessor;
    }

    public boolean isBatchFullExceptionReceived() {
        return m_bBatchFullExceptionReceived;
    }

    public void setBatchFullExceptionReceived(boolean bBatchFullExceptionReceived) {
        m_bBatchFullExceptionReceived = bBatchFullExceptionReceived;
    }

    public void setNumberOfMessagesSkipped(int iNumberOfMessagesSkipped) {
        m_iNumberOfMessagesSkipped = iNumberOfMessagesSkipped;
    }
}
