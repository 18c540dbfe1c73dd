package oracle.tip.adapter.api.record;

import java.io.Serializable;

/**
 * Stand-in for the host integration engine's record element: holds one payload, a String or a
 * javax.xml.transform.Source.
 */
public class RecordElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object m_oData;

    public Object getData() {
        return m_oData;
    }

    public void setData(Object oData) {
        m_oData = oData;
    }
}
