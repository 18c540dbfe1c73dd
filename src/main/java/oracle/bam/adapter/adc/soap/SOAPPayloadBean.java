package oracle.bam.adapter.adc.soap;

import oracle.bam.adapter.adc.ADCInteractionSpec;

/**
 * One operation waiting in a batch: its interaction spec, its payload with the operation and keys
 * already set as attributes, and the credentials it was sent with.
 */
public class SOAPPayloadBean {
    private ADCInteractionSpec m_oInteractionSpec;
    private String m_strPayload;
    private String m_strUserName;
    private String m_strPassword;

    public SOAPPayloadBean(ADCInteractionSpec oInteractionSpec, String strPayload,
                           String strUserName, String strPassword) {
        m_oInteractionSpec = oInteractionSpec;
        m_strPayload = strPayload;
        m_strUserName = strUserName;
        m_strPassword = strPassword;
    }

    public ADCInteractionSpec getInteractionSpec() {
        return m_oInteractionSpec;
    }

    public String getPayload() {
        return m_strPayload;
    }
}
