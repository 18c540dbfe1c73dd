/*
 * Checks ADCInteractionSpec.validate and AdapterResponse.getResponse directly, with no connection
 * or service involved.
 */
package oracle.bam.adapter.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.resource.ResourceException;
import javax.xml.transform.dom.DOMSource;

import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class InteractionRulesTest {

    private static ADCInteractionSpec spec(String strDataObject, String strOperation) {
        ADCInteractionSpec oSpec = new ADCInteractionSpec();
        oSpec.setDataObjectName(strDataObject);
        oSpec.setOperationType(strOperation);
        return oSpec;
    }

    private static void assertInvalid(ADCInteractionSpec oSpec) {
        try {
            oSpec.validate();
            fail("spec must be rejected");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void validateWantsADataObjectAndAKnownOperation() throws Exception {
        // Operation names are accepted in any letter case, as INSERT and Upsert both pass.
        spec("/Samples/Employees", "INSERT").validate();
        spec("/Samples/Employees", "Upsert").validate();
        // A null or empty data object name, a null operation, or an operation outside the known
        // set each make validate throw ResourceException.
        assertInvalid(spec(null, "insert"));
        assertInvalid(spec("", "insert"));
        assertInvalid(spec("/Samples/Employees", null));
        assertInvalid(spec("/Samples/Employees", "merge"));
    }

    private static String result(XMLRecord oRecord) {
        Element oResponse = (Element) ((DOMSource) oRecord.getPayloadRecordElement().getData()).getNode();
        assertEquals("Response", oResponse.getLocalName());
        assertEquals("http://xmlns.oracle.com/bam", oResponse.getNamespaceURI());
        return oResponse.getElementsByTagNameNS("http://xmlns.oracle.com/bam", "result").item(0).getTextContent();
    }

    @Test
    public void responseFillsTheGivenRecordOrANewOne() {
        XMLRecordFactory oFactory = new XMLRecordFactory();
        // With a null record, getResponse creates one named Response from the factory; with a
        // given record it fills that same object and returns it, as assertSame checks.
        XMLRecord oNew = AdapterResponse.getResponse(null, true, oFactory);
        assertEquals("Response", oNew.getRecordName());
        assertEquals("true", result(oNew));

        XMLRecord oGiven = oFactory.createXMLRecord("out");
        assertSame(oGiven, AdapterResponse.getResponse(oGiven, false, oFactory));
        assertEquals("false", result(oGiven));
    }
}
