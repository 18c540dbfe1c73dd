/*
 * Runs one data-object operation for a CCI execute call. execute checks the spec and records, then
 * reads the input payload as a string, serializing it first if it is a DOMSource. In batch mode
 * the payload's row is stamped with operation and keys attributes and queued on the managed
 * connection. Otherwise it is sent at once through DOOperationsDispatch to an endpoint built from
 * the connection's host, port and HTTPS flag. Helpers unwrap a Collection root to its first child
 * element and serialize elements without the XML declaration. Of the Interaction methods, only the
 * three-argument execute does work.
 */
package oracle.bam.adapter.adc.soap;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.bam.adapter.adc.ADCInteractionSpec;
import oracle.bam.adapter.adc.AdapterResponse;
import oracle.beam.common.xml.XmlUtil;
import oracle.tip.adapter.api.record.XMLRecord;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADCSOAPInteraction implements Interaction {
    /**
     * Supplies every operation with host, port, HTTPS flag, credentials, record factory and the
     * managed connection.
     */
    private IADCSOAPConnection m_oConnection;
    private static final transient Logger m_oLog = Logger.getLogger(ADCSOAPInteraction.class.getName());

    public ADCSOAPInteraction(Connection con) throws ResourceException {
        System.out.println("Coming to ADCSOAPINteraction - > constructor");
        // The check is against the concrete ADCSOAPConnection class, not the interface, so any
        // other IADCSOAPConnection implementation is rejected.
        if (con instanceof ADCSOAPConnection) {
            m_oConnection = (IADCSOAPConnection) con;
        } else {
            throw new javax.resource.spi.IllegalStateException("Illegal connection object detected.");
        }
    }

    /**
     * Returns the Connection this interaction is associated with.
     * @return Connection
     */
    public Connection getConnection() {
        return m_oConnection;
    }

    /**
     * The interaction holds no resources of its own, so there is nothing to release;
     * ADCSOAPConnection.close calls this before detaching from its managed connection.
     */
    public void close() throws ResourceException {
    }

    /**
     * Execute the adapter interaction for the interaction spec provided. Input
     * and Output records define the records being sent and received.
     * @param oInteractionSpec ADC interaction specification describing the
     * data object, operation type and keys.
     * @param oInRecord Input record containing the payload for the adc
     * operation. Input record for ADC is XML Record.
     * @param oOutRecord Output XML record for the response, may be null.
     * @exception ResourceException
     * @return boolean
     * <BR> true - Successful execution of the adapter operation
     * <BR> false - adapter operation returns unsuccessful result
     */
    public boolean execute(InteractionSpec oInteractionSpec, Record oInRecord,
                           Record oOutRecord) throws ResourceException {

        System.out.println("Coming to ADCSOAPINteraction - > execute()");
        boolean bResult = false;

        // The null checks come before the type checks, and each one throws ResourceException
        // before any work is done; only the output record may be null.
        if (oInteractionSpec == null)
            throw new ResourceException("Interaction Spec is null.");
        if (oInRecord == null)
            throw new ResourceException("Input Record is null.");
        if (!(oInteractionSpec instanceof ADCInteractionSpec))
            throw new ResourceException("Interaction Spec must be instance " +
                                        "of ADCInteractionSpec.");
        if (!(oInRecord instanceof XMLRecord))
            throw new ResourceException("Input Record must be instance of " +
                                        "XMLRecord.");
        if (oOutRecord != null && !(oOutRecord instanceof XMLRecord))
            throw new ResourceException("Output Record must be instance of " +
                                        "XMLRecord.");
        try {
            XMLRecord oInputRecord = (XMLRecord) oInRecord;
            ADCInteractionSpec oSpec =
                (ADCInteractionSpec) oInteractionSpec;
            // Runs before the payload is read; any exception it throws is caught below and
            // rethrown wrapped in a ResourceException.
            oSpec.validate();

            String strXMLRequest = null;
            // check whether the payload is DOMSourse or String
            if (oInputRecord.getPayloadRecordElement().getData() instanceof DOMSource)
              strXMLRequest =
                                   getStringFromDOMSource((DOMSource)oInputRecord.getPayloadRecordElement().getData());
            
            else
              strXMLRequest = (String) oInputRecord.getPayloadRecordElement().getData();

            if (m_oLog.isLoggable(Level.FINEST)) {
                m_oLog.finest("Input Record:" + strXMLRequest);
            }
            System.out.println("<<< >>> XML Reached to Adapter :"+ strXMLRequest);

            // Covers both a null payload and a DOMSource that could not be transformed.
            if (strXMLRequest == null)
                throw new ResourceException("Input Payload is null.");

            // Batch requests are queued per data object name, and the returned flag comes from
            // setPayloadInBatch; non-batch requests go straight to the web service.
            if (oSpec.isInBatch()) {
                //construct the operation in the payload
                String strPayload = setupOperationInPayload(oSpec, strXMLRequest);

                bResult =
                        m_oConnection.getADCSOAPManagedConnection().setPayloadInBatch(oSpec.getDataObjectName(),
                                                                              new SOAPPayloadBean(oSpec, strPayload, m_oConnection.getADCSOAPManagedConnection().getUserName(),  m_oConnection.getADCSOAPManagedConnection().getPassword()));
            } else {
                bResult = sendSOAPMessage(oSpec, strXMLRequest);
            }
        } catch (Exception e) {
            // Every failure in the try, including ResourceExceptions thrown inside it, is rethrown
            // as a new ResourceException with the original exception as its cause.
            bResult = false;
            throw new ResourceException(e);
        }
        // Writes the shared success or failure element into the output record when the caller
        // passed one.
        AdapterResponse.getResponse(oOutRecord, bResult, m_oConnection.getRecordFactory());
        return bResult;
    }
    /**
     * Uses an identity transform from the default TransformerFactory, so the output normally
     * begins with an XML declaration, which toString strips. A TransformerConfigurationException
     * from newTransformer is a TransformerException too, so both a setup failure and a transform
     * failure return null.
     */
    public static String getStringFromDOMSource(DOMSource domSource)
    {
      try
      {
        
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult( writer );
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        
        transformer.transform( domSource, result );

        return writer.toString();
      }
      catch(TransformerException ex) {
        return null;
      }
    }

    
    /**
     * A null element yields the literal text "<null>". For example, "<?xml version="1.0"?><row
     * a="1"/>" is cut just after "?>" and trimmed, giving "<row a="1"/>".
     */
    public static String toString(org.w3c.dom.Element data) throws Exception{
        if (data != null) {
         String result = getStringFromDOMSource(new DOMSource(data));
        
         // strip the XML declaration
         String response = result.substring(result.indexOf("?>") + 2, result.length() );
         return response.trim();
        } else {
          return "<null>";
        }

    }
    
    private boolean sendSOAPMessage(ADCInteractionSpec oInteractionSpec, String strXMLRequest) throws ResourceException {
        boolean bResult = false;
        try {
            System.out.println("Coming to ADCSOAPINteraction - > sendSOAPMessage()");
            String endpoint = null;
            String strHTTPSEnabled = m_oConnection.getIsHTTPSEnabledWebService();
            // The flag is compared ignoring case, so "TRUE" also selects https; any other value
            // selects plain http on the same host, port and path.
            if (strHTTPSEnabled.equalsIgnoreCase("true"))
            {
                endpoint = "https://" + m_oConnection.getHostName() + ":" + m_oConnection.getPortNumber() + "/OracleBAMWS/WebServices/DataObjectOperationsByID?WSDL";
            }
            else
            { 
                endpoint = "http://" + m_oConnection.getHostName() + ":" + m_oConnection.getPortNumber() + "/OracleBAMWS/WebServices/DataObjectOperationsByID?WSDL";
            }
            System.out.println("Using endpoint : " + endpoint);
            DOOperationsDispatch oProxy =
                new DOOperationsDispatch(endpoint,  m_oConnection.getADCSOAPManagedConnection().getUserName(),  m_oConnection.getADCSOAPManagedConnection().getPassword());

            String strOperationType = oInteractionSpec.getOperationType();

            // Reduces the request to a single row element, unwrapping a Collection root; a
            // collection with no row throws.
            String strRequest = parsePayload(strXMLRequest);

            System.out.println("***Final XML payload: " + strRequest);
            
            if (m_oLog.isLoggable(Level.FINEST))
               m_oLog.log(Level.FINEST, "***Final XML payload:" + strRequest);

            // The operation type is matched ignoring case. Insert sends only the data object name
            // and the row, while update, upsert and delete also pass the spec's keys. Any other
            // type calls nothing and returns false.
            if (strOperationType.equalsIgnoreCase("insert")) {
                bResult = oProxy.insert(oInteractionSpec.getDataObjectName(), strRequest );
            } else if (strOperationType.equalsIgnoreCase("update")) {
                bResult =
                        oProxy.update(oInteractionSpec.getDataObjectName(), oInteractionSpec.getKeys(),
                                      strRequest);
            } else if (strOperationType.equalsIgnoreCase("upsert")) {
                bResult =
                        oProxy.upsert(oInteractionSpec.getDataObjectName(), oInteractionSpec.getKeys(),
                                      strRequest);
            } else if (strOperationType.equalsIgnoreCase("delete")) {
                bResult =
                        oProxy.delete(oInteractionSpec.getDataObjectName(), oInteractionSpec.getKeys(),
                                      strRequest);
            }
        } catch (Exception e) {
            if (m_oLog.isLoggable(Level.FINEST)) {
                m_oLog.log(Level.SEVERE, " Exception in execute method", e);
            }
            bResult = false;
            // A failure becomes a ResourceException whose cause is the original exception; execute
            // then wraps it again.
            throw new ResourceException(e);
        }
        return bResult;
    }

    /**
     * Returns only the serialized row, so a Collection wrapper and any later sibling rows are
     * dropped. For example, an update spec with keys "ID" turns <row/> into <row
     * operation="update" keys="ID"/>. Insert gets no keys attribute.
     */
    private String setupOperationInPayload(ADCInteractionSpec oSpec, String strPayload) throws Exception {
        Document document = XmlUtil.newDocument(strPayload);
        Element oPayload = getNextElement(document.getDocumentElement());

        oPayload.setAttribute("operation",oSpec.getOperationType());

        if (!oSpec.getOperationType().equalsIgnoreCase("insert")) {
            oPayload.setAttribute("keys", oSpec.getKeys());  
        }

        strPayload = toString(oPayload);

        return strPayload;
    }

    /**
     * Unlike setupOperationInPayload, adds no attributes; the row is passed on as-is, with the
     * operation sent as a separate proxy call.
     */
    private String parsePayload(String strPayload) throws Exception {
        String strReturn = null;

        try {
            Document document = XmlUtil.newDocument(strPayload);
            Element oPayload = getNextElement(document.getDocumentElement());
            // A collection without a row has nothing to send.
            if (oPayload == null)
                throw new ResourceException("Input Payload has no row.");

            System.out.println("Taking Final Payload");
            strReturn = toString(oPayload);
            if (m_oLog.isLoggable(Level.FINEST))
               m_oLog.log(Level.FINEST, "***Final XML payload:" + strReturn);
        } catch (Exception e) {
            if (m_oLog.isLoggable(Level.SEVERE))
              m_oLog.log(Level.SEVERE, "Failed in parsing", e);

            // Rethrows the same exception unchanged after logging it, so sendSOAPMessage wraps the
            // original.
            throw e;
        }

        return strReturn;
    }

    /**
     * Not supported; always throws.
     * @param iSpec
     * @param inRecord
     * @throws ResourceException
     * @return record which contains the output
     */
    public Record execute(InteractionSpec iSpec, Record inRecord) throws ResourceException {
        // Always throws; callers must use the three-argument execute, which returns a boolean and
        // fills the output record.
        throw new ResourceException("javax.resource.cci.Interaction.execute(" +
                                    "javax.resource.cci.InteractionSpec, " +
                                    "javax.resource.cci.Record)");
    }

    /**
     * Resource warnings are not supported; always throws.
     * @return ResourceWarning
     */
    public ResourceWarning getWarnings() throws ResourceException {
        throw new ResourceException("No resource warnings supported.");
    }

    /**
     * Clears the warnings.
     * Does nothing since no warnings are maintained by the adapter.
     */
    public void clearWarnings() throws ResourceException {
        //Do nothing.
    }

    /**
     * Access to the ADCSOAPManagedConnectionFactory.
     * @return ADCSOAPManagedConnectionFactory
     */
    public ADCSOAPManagedConnectionFactory getADCSOAPManagedConnectionFactory() {
        return m_oConnection.getADCSOAPManagedConnection().getManagedConnectionFactory();
    }

    /**
     * A tag containing "Collection" anywhere, case-sensitive, such as "OrdersCollection", makes
     * the method return the first child that is an element, skipping text and whitespace nodes, or
     * null if there is none. Any other tag returns the element itself.
     */
    public static Element getNextElement(Element oElement) throws Exception{
        String strElementName = oElement.getTagName();

        Element oElementTag = null;
        // for a collection, return its first child element
        if ((strElementName != null) && strElementName.indexOf("Collection") > -1) {
            NodeList list = oElement.getChildNodes();

            for (int i = 0; i < list.getLength(); i++) 
            {
                Node oNode = list.item(i);
                
                if (oNode.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element)oNode;
                }
                
            }
        }
        else 
        {
          oElementTag = oElement;
        }
        
        return oElementTag;
    }
}
