/*
 * Fields hold name, description and payload; clone works because Record is Cloneable and copies
 * shallowly, sharing the payload element.
 */
package oracle.tip.adapter.api.record;

import javax.resource.cci.Record;

/**
 * Stand-in for the host integration engine's XML record: a named record whose payload is held in
 * one RecordElement.
 */
public class XMLRecord implements Record {
    private static final long serialVersionUID = 1L;
    private String m_strRecordName;
    private String m_strShortDescription;
    private RecordElement m_oPayloadRecordElement;

    XMLRecord(String strRecordName) {
        m_strRecordName = strRecordName;
    }

    public RecordElement getPayloadRecordElement() {
        return m_oPayloadRecordElement;
    }

    public void setPayloadRecordElement(RecordElement oPayloadRecordElement) {
        m_oPayloadRecordElement = oPayloadRecordElement;
    }

    @Override
    public String getRecordName() {
        return m_strRecordName;
    }

    @Override
    public void setRecordName(String strRecordName) {
        m_strRecordName = strRecordName;
    }

    @Override
    public String getRecordShortDescription() {
        return m_strShortDescription;
    }

    @Override
    public void setRecordShortDescription(String strDescription) {
        m_strShortDescription = strDescription;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
