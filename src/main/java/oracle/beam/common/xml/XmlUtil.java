/*
 * Builds W3C DOM documents, either empty or parsed from a string, each through a new
 * namespace-aware DocumentBuilder made by the private helper.
 */
package oracle.beam.common.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Namespace-aware DOM documents, empty or parsed from text.
 */
public class XmlUtil {

    public static Document newDocument() throws Exception {
        return newDocumentBuilder().newDocument();
    }

    public static Document newDocument(String strXml) throws Exception {
        return newDocumentBuilder().parse(new InputSource(new StringReader(strXml)));
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed elements would report no namespace URI or local
        // name, so lookups by namespace would not match.
        oFactory.setNamespaceAware(true);
        return oFactory.newDocumentBuilder();
    }
}
