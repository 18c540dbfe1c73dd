/*
 * Builds the XML reply an adapter interaction hands back: a Response element whose result child
 * holds the text "true" or "false". Both possible replies are built once, when the class loads,
 * and kept in static fields. getResponse wraps one of these two shared elements in a new DOMSource
 * and puts it in the caller's output record, or in a new record from the factory.
 */
package oracle.bam.adapter.adc;

import javax.resource.cci.Record;
import javax.xml.transform.dom.DOMSource;

import oracle.beam.common.xml.XmlUtil;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdapterResponse {
    /**
     * Static initializers run in textual order, each calling createResponse once; every later
     * getResponse call reuses these same two elements.
     */
    private static Element m_oSuccessResponse = createResponse(true);
    private static Element m_oFailureResponse = createResponse(false);

    private static synchronized Element createResponse(boolean bResponseFlag) {
        System.out.println("In AdapterResponse -> createResponse()");
        Document doc=null;
        try {
doc = XmlUtil.newDocument ();
//create response element
Element response = doc.createElementNS("http://xmlns.oracle.com/bam",
                                      "Response");
//create result element
Element oResult = doc.createElementNS("http://xmlns.oracle.com/bam",
                                      "result");
// String concatenation turns the flag into its text form: true gives "true", false gives "false".
oResult.appendChild(doc.createTextNode("" + bResponseFlag));
//link result to response element
response.appendChild(oResult);
//set document element
doc.appendChild(response);
        }catch (DOMException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc.getDocumentElement ();
    }

    public static XMLRecord getResponse(Record oOutRecord, boolean bResponseFlag, XMLRecordFactory xmlRecordFactory) {
        System.out.println("In AdapterResponse -> getResponse()");
        XMLRecord outRecord = null;

        RecordElement recElement = xmlRecordFactory.createPayloadRecordElement();
        if (bResponseFlag) {
            recElement.setData(new DOMSource(m_oSuccessResponse));
        } else {
            recElement.setData(new DOMSource(m_oFailureResponse));
        }

        // A null output record gets a new XMLRecord named "Response"; any other record must be an
        // XMLRecord, and its payload element is replaced.
        if (oOutRecord == null) {
            outRecord = xmlRecordFactory.createXMLRecord("Response");
        } else {
            outRecord = (XMLRecord) oOutRecord;
        }
        outRecord.setPayloadRecordElement(recElement);

        return outRecord;
    }
}
