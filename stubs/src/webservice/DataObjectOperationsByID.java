/*
 * Each POST is checked against the precomputed Basic header, parsed, added to the call list and
 * applied under the instance lock, so getRows and getCalls see whole calls; any parse or lookup
 * failure becomes an HTTP 500 SOAP fault.
 */
package webservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the data-object web service that DOOperationsDispatch calls: SOAP 1.1 over HTTP
 * with basic authentication, on this machine only. It keeps each data object's rows in memory and
 * applies Insert, Update, Upsert, Delete and Batch to them.
 * Run: java -cp stubs/target/classes webservice.DataObjectOperationsByID port user password
 */
public class DataObjectOperationsByID implements HttpHandler {
    private static final String NS = "http://xmlns.oracle.com/bam";
    private final String m_strAuthorization;
    private final Map<String, List<Map<String, String>>> m_oRows = new LinkedHashMap<>();
    private final List<String> m_oCalls = new ArrayList<>();
    private HttpServer m_oServer;

    public DataObjectOperationsByID(String strUser, String strPassword) {
        m_strAuthorization = "Basic " + Base64.getEncoder().encodeToString(
            (strUser + ":" + strPassword).getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int iPort) throws IOException {
        m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        m_oServer.createContext("/", this);
        m_oServer.start();
        return m_oServer.getAddress().getPort();
    }

    public void stop() {
        m_oServer.stop(0);
    }

    /** The data object's rows, each field name to text, in insertion order. */
    public synchronized List<Map<String, String>> getRows(String strDataObject) {
        return new ArrayList<>(m_oRows.getOrDefault(strDataObject, new ArrayList<>()));
    }

    /** The body element name of every call accepted so far, such as "Insert" or "Batch". */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(m_oCalls);
    }

    public void handle(HttpExchange oExchange) throws IOException {
        if (!"POST".equals(oExchange.getRequestMethod())) {
            reply(oExchange, 405, "");
            return;
        }
        if (!m_strAuthorization.equals(oExchange.getRequestHeaders().getFirst("Authorization"))) {
            oExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"data objects\"");
            reply(oExchange, 401, "");
            return;
        }
        String strOperation;
        boolean bResult;
        try {
            DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
            oFactory.setNamespaceAware(true);
            Element oEnvelope = oFactory.newDocumentBuilder().parse(oExchange.getRequestBody()).getDocumentElement();
            Element oCall = firstElement(firstElement(oEnvelope, "Body"), null);
            strOperation = oCall.getLocalName();
            if (!NS.equals(oCall.getNamespaceURI())) {
                throw new IllegalArgumentException("Unknown operation " + strOperation);
            }
            String strDataObject = text(oCall, "dataObject");
            Document oPayload = oFactory.newDocumentBuilder().parse(
                new InputSource(new StringReader(text(oCall, "xmlPayload"))));
            synchronized (this) {
                m_oCalls.add(strOperation);
                if (strOperation.equals("Batch")) {
                    bResult = true;
                    for (Node oNode = oPayload.getDocumentElement().getFirstChild(); oNode != null;
                         oNode = oNode.getNextSibling()) {
                        if (oNode instanceof Element) {
                            Element oRow = (Element) oNode;
                            // Batch entries take their operation and keys from the row's
                            // attributes; the call's result is true only if every entry applied,
                            // yet the entries after a false one still run.
                            bResult &= apply(strDataObject, oRow.getAttribute("operation"),
                                             oRow.getAttribute("keys"), oRow);
                        }
                    }
                } else {
                    // Insert reads no keysCSV element, and every Insert appends a row, so sending
                    // the same Insert twice makes duplicate rows.
                    String strKeys = strOperation.equals("Insert") ? "" : text(oCall, "keysCSV");
                    bResult = apply(strDataObject, strOperation, strKeys,
                                    oPayload.getDocumentElement());
                }
            }
        } catch (Exception e) {
            reply(oExchange, 500, fault(e.toString()));
            return;
        }
        reply(oExchange, 200, envelope("<" + strOperation + "Response xmlns=\"" + NS + "\"><" + strOperation
                                       + "Result>" + bResult + "</" + strOperation + "Result></"
                                       + strOperation + "Response>"));
    }

    /** Applies one operation to the data object's rows; false where nothing could be applied. */
    private boolean apply(String strDataObject, String strOperation, String strKeys, Element oRow) {
        Map<String, String> oFields = new LinkedHashMap<>();
        for (Node oNode = oRow.getFirstChild(); oNode != null; oNode = oNode.getNextSibling()) {
            if (oNode instanceof Element) {
                oFields.put(oNode.getNodeName(), oNode.getTextContent());
            }
        }
        List<Map<String, String>> oRows = m_oRows.computeIfAbsent(strDataObject, k -> new ArrayList<>());
        String strOp = strOperation.toLowerCase();
        boolean bMatched = false;
        if (strOp.equals("update") || strOp.equals("upsert") || strOp.equals("delete")) {
            for (Iterator<Map<String, String>> it = oRows.iterator(); it.hasNext();) {
                Map<String, String> oExisting = it.next();
                if (matches(oExisting, oFields, strKeys)) {
                    bMatched = true;
                    if (strOp.equals("delete")) {
                        it.remove();
                    } else {
                        oExisting.putAll(oFields);
                    }
                }
            }
        }
        boolean bResult = bMatched;
        // Upsert appends only when no row matched; an Update or Delete that matches nothing
        // returns false and changes no row.
        if (strOp.equals("insert") || (strOp.equals("upsert") && !bMatched)) {
            oRows.add(oFields);
            bResult = true;
        }
        System.out.println(strOperation + " " + strDataObject + ": " + bResult);
        for (Map<String, String> oExisting : oRows) {
            System.out.println("    " + oExisting);
        }
        return bResult;
    }

    private static boolean matches(Map<String, String> oRow, Map<String, String> oFields, String strKeys) {
        for (String strKey : strKeys.split(",")) {
            // A key missing from both the stored row and the payload counts as equal, since both
            // sides give null; with keys "id", a payload without id matches every stored row that
            // also lacks it.
            if (!Objects.equals(oRow.get(strKey.trim()), oFields.get(strKey.trim()))) {
                return false;
            }
        }
        return true;
    }

    /** The first child element with that local name, or the first child element for null. */
    private static Element firstElement(Element oParent, String strLocalName) {
        NodeList oChildren = oParent.getChildNodes();
        for (int i = 0; i < oChildren.getLength(); i++) {
            Node oNode = oChildren.item(i);
            if (oNode instanceof Element && (strLocalName == null || strLocalName.equals(oNode.getLocalName()))) {
                return (Element) oNode;
            }
        }
        throw new IllegalArgumentException("No element " + strLocalName + " in " + oParent.getLocalName());
    }

    private static String text(Element oCall, String strName) {
        return firstElement(oCall, strName).getTextContent();
    }

    private static String fault(String strMessage) {
        return envelope("<S:Fault><faultcode>S:Client</faultcode><faultstring>"
                        + strMessage.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></S:Fault>");
    }

    private static String envelope(String strBody) {
        return "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + strBody
            + "</S:Body></S:Envelope>";
    }

    private static void reply(HttpExchange oExchange, int iStatus, String strBody) throws IOException {
        byte[] abBody = strBody.getBytes(StandardCharsets.UTF_8);
        oExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        oExchange.sendResponseHeaders(iStatus, abBody.length == 0 ? -1 : abBody.length);
        try (OutputStream oOut = oExchange.getResponseBody()) {
            oOut.write(abBody);
        }
    }

    public static void main(String[] args) throws IOException {
        int iPort = new DataObjectOperationsByID(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Data-object web service stand-in listening on 127.0.0.1:" + iPort);
    }
}
