/*
 * Sends data-object operations to a SOAP web service as hand-built messages and turns each reply
 * into a Boolean. The constructor binds one Dispatch to the given endpoint with a user name and
 * password, and takes the MessageFactory from that dispatch's binding. Each of the five operation
 * methods then builds a body element named for the operation. It fills that element with
 * dataObject, then keysCSV for update, upsert and delete, then xmlPayload, all in the shared
 * namespace. It invokes the dispatch synchronously and reads the text of the named result element
 * inside the named response element. Any failure is logged at WARNING and rethrown unchanged.
 */
package oracle.bam.adapter.adc.soap;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

public class DOOperationsDispatch {
  
  private static Logger s_oLogger = Logger.getLogger(DOOperationsDispatch.class.getName()); 
  
  /**
   * Namespace shared by the service name, the port name, every operation element and every child
   * element the methods add; the children are created with an empty prefix in this namespace.
   */
  private static final String HTTP_XMLNS_ORACLE_COM_BAM = "http://xmlns.oracle.com/bam";
  /**
   * The service and the port share one qualified name; the port given to addPort and to
   * createDispatch must match exactly, or createDispatch fails.
   */
  private static final QName SERVICE_QN = 
    new QName (HTTP_XMLNS_ORACLE_COM_BAM, "DataObjectOperationsByID");
  private static final QName PORT =
    new QName (HTTP_XMLNS_ORACLE_COM_BAM, "DataObjectOperationsByID");
  /**
   * Created once in the constructor and reused by every operation call; its request context
   * carries the credentials, and addPort in the constructor supplies its endpoint address.
   */
  private Dispatch<SOAPMessage> m_dispatch;
  /**
   * Taken from the dispatch's binding so that every request is built for the SOAP version that
   * binding expects.
   */
  private MessageFactory m_messageFactory;
  /**
   * Each operation has three names: the request element it sends, the response child it looks for
   * in the reply body, and the result child it looks for inside that response.
   */
  private static final QName BATCH_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "Batch");
  private static final QName BATCH_RESPONSE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "BatchResponse");
  private static final QName BATCH_RESULT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "BatchResult");
  private static final QName INSERT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "Insert");
  private static final QName INSERT_RESPONSE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "InsertResponse");
  private static final QName INSERT_RESULT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "InsertResult");
  private static final QName UPDATE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "Update");
  private static final QName UPDATE_RESPONSE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "UpdateResponse");
  private static final QName UPDATE_RESULT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "UpdateResult");
  private static final QName UPSERT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "Upsert");
  private static final QName UPSERT_RESPONSE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "UpsertResponse");
  private static final QName UPSERT_RESULT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "UpsertResult");
  private static final QName DELETE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "Delete");
  private static final QName DELETE_RESPONSE_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "DeleteResponse");
  private static final QName DELETE_RESULT_QN = new QName (HTTP_XMLNS_ORACLE_COM_BAM, "DeleteResult");
  
  
  /**
   * The uri is used unchanged as the endpoint address; SOAPBatchProcessor passes an address ending
   * in a WSDL query. The service is created without a WSDL document, and the server is first
   * contacted by invoke, not here.
   */
  public DOOperationsDispatch (String uri, String userName, String password) {
    Service service = Service.create (SERVICE_QN);
    // Registers the port with the standard SOAP 1.1 over HTTP binding identifier; without a WSDL
    // this call is the only source of the port's binding and address.
    service.addPort(PORT,
                    "http://schemas.xmlsoap.org/wsdl/soap/http",
                    uri);
    // MESSAGE mode makes invoke take and return whole SOAP messages, which is why each method
    // builds the body itself and reads the reply body directly.
    m_dispatch = service.createDispatch (PORT,
                                         SOAPMessage.class,
                                         Service.Mode.MESSAGE);
    BindingProvider bindingProvider = (BindingProvider) m_dispatch;
    // These standard JAX-WS properties make the runtime send the user name and password as HTTP
    // basic authentication on every invoke through this dispatch.
    bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, userName);
    bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
    // The cast holds because the port was registered with a SOAP binding.
    m_messageFactory = ((SOAPBinding)bindingProvider.getBinding()).getMessageFactory(); 
  }
  
  /**
   * Invokes the batch operation
   * @param dataObjectName
   * @param strPayload
   * @return
   * @throws Exception
   */
    public Boolean batch (String dataObjectName, String strPayload) throws Exception {
    try{
      // A fresh message per call, so nothing from an earlier request carries over.
      SOAPMessage request = m_messageFactory.createMessage();
      SOAPBody soapBody = request.getSOAPBody(); 
      SOAPBodyElement payloadElement = soapBody.addBodyElement(BATCH_QN);   
      // Children are added in the order dataObject, then xmlPayload, and are sent in that order.
      SOAPElement dataObjectElement = payloadElement.addChildElement ("dataObject", "", HTTP_XMLNS_ORACLE_COM_BAM);
      dataObjectElement.addTextNode(dataObjectName);
      SOAPElement xmlPayloadElement = payloadElement.addChildElement ("xmlPayload", "", HTTP_XMLNS_ORACLE_COM_BAM);
      // The payload is added as a text node, so any XML markup in strPayload is serialized as
      // escaped text rather than as child elements; SOAPBatch.flush passes its whole payload
      // wrapper string here.
      xmlPayloadElement.addTextNode(strPayload);
      // The guard avoids building the string form of the element unless FINEST is enabled.
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Request Element:" + payloadElement);
      }
      // Blocks until the reply arrives; a SOAP fault or a transport error surfaces as an
      // exception, which the catch block below logs and rethrows.
      SOAPMessage reply = m_dispatch.invoke(request);
      soapBody  = reply.getSOAPBody();
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Response Element:" + soapBody);
      }
      // Takes the first BatchResponse child of the reply body; if there is none, next() throws
      // NoSuchElementException, which is handled like any other failure.
      SOAPBodyElement responseElement = (SOAPBodyElement) soapBody.getChildElements(BATCH_RESPONSE_QN).next();
      SOAPElement resultElement = (SOAPElement) responseElement.getChildElements(BATCH_RESULT_QN).next();
      if(resultElement != null){
        // parseBoolean gives true only for the text true in any letter case: TRUE gives true,
        // while 1, false or empty text give false.
        return Boolean.parseBoolean(resultElement.getValue());
      }
    }catch(Exception ex){
      if(s_oLogger.isLoggable(Level.WARNING))
        s_oLogger.log(Level.WARNING, "Error in batch webservice", ex);
      // Rethrown as is, so a caller sees the original exception type instead of a false return.
      throw ex;
    }
    // Reached only when the result lookup yields null; a reply with no matching element throws
    // instead.
    return false;
  }
  
  /**
   * Invokes the insert operation
   * @param dataObjectName
   * @param strPayload
   * @return
   * @throws Exception
   */
  public Boolean insert (String dataObjectName, String strPayload) throws Exception {
    // Same steps as batch, with the Insert names; this method also prints the request and the
    // response to standard output on every call, whatever the log level.
    try{
      SOAPMessage request = m_messageFactory.createMessage();
      SOAPBody soapBody = request.getSOAPBody(); 
      SOAPBodyElement payloadElement = soapBody.addBodyElement(INSERT_QN);   
      SOAPElement dataObjectElement = payloadElement.addChildElement ("dataObject", "", HTTP_XMLNS_ORACLE_COM_BAM);
      dataObjectElement.addTextNode(dataObjectName);
      SOAPElement xmlPayloadElement = payloadElement.addChildElement ("xmlPayload", "", HTTP_XMLNS_ORACLE_COM_BAM);
      xmlPayloadElement.addTextNode(strPayload);
      System.out.println("<<<trace>>> SOAP Request Element:" + payloadElement);
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Request Element:" + payloadElement);
      }
      SOAPMessage reply = m_dispatch.invoke(request);
      soapBody  = reply.getSOAPBody();
      System.out.println("<<<trace>>> SOAP Response Element:" + soapBody);
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Response Element:" + soapBody);
      }
      SOAPBodyElement responseElement = (SOAPBodyElement) soapBody.getChildElements(INSERT_RESPONSE_QN).next();
      SOAPElement resultElement = (SOAPElement) responseElement.getChildElements(INSERT_RESULT_QN).next();
      if(resultElement != null){
        return Boolean.parseBoolean(resultElement.getValue());
      }
    }catch(Exception ex){
      if(s_oLogger.isLoggable(Level.WARNING))
        s_oLogger.log(Level.WARNING, "Error in insert webservice", ex);
      throw ex;
    }
    return false;
  }
  
  /**
   * Invokes the update operation
   * @param dataObjectName
   * @param keys
   * @param strPayload
   * @return
   * @throws Exception
   */
    public Boolean update (String dataObjectName, String keys, String strPayload) throws Exception {
    // Adds keysCSV between dataObject and xmlPayload; the keys string is sent unchanged as its
    // text.
    try{
      SOAPMessage request = m_messageFactory.createMessage();
      SOAPBody soapBody = request.getSOAPBody(); 
      SOAPBodyElement payloadElement = soapBody.addBodyElement(UPDATE_QN);   
      SOAPElement dataObjectElement = payloadElement.addChildElement ("dataObject", "", HTTP_XMLNS_ORACLE_COM_BAM);
      dataObjectElement.addTextNode(dataObjectName);
      SOAPElement keysElement = payloadElement.addChildElement ("keysCSV", "", HTTP_XMLNS_ORACLE_COM_BAM);
      keysElement.addTextNode(keys);
      SOAPElement xmlPayloadElement = payloadElement.addChildElement ("xmlPayload", "", HTTP_XMLNS_ORACLE_COM_BAM);
      xmlPayloadElement.addTextNode(strPayload);
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Request Element:" + payloadElement);
      }
      SOAPMessage reply = m_dispatch.invoke(request);
      soapBody  = reply.getSOAPBody();
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Response Element:" + soapBody);
      }
      SOAPBodyElement responseElement = (SOAPBodyElement) soapBody.getChildElements(UPDATE_RESPONSE_QN).next();
      SOAPElement resultElement = (SOAPElement) responseElement.getChildElements(UPDATE_RESULT_QN).next();
      if(resultElement != null){
        return Boolean.parseBoolean(resultElement.getValue());
      }
    }catch(Exception ex){
      if(s_oLogger.isLoggable(Level.WARNING))
        s_oLogger.log(Level.WARNING, "Error in update webservice", ex);
      throw ex;
    }
    return false;
  }
  
  /**
   * Invokes the upsert operation
   * @param dataObjectName
   * @param keys
   * @param strPayload
   * @return
   * @throws Exception
   */
    public Boolean upsert (String dataObjectName, String keys, String strPayload) throws Exception {
    // Same as update, apart from the Upsert, UpsertResponse and UpsertResult names.
    try{
      SOAPMessage request = m_messageFactory.createMessage();
      SOAPBody soapBody = request.getSOAPBody(); 
      SOAPBodyElement payloadElement = soapBody.addBodyElement(UPSERT_QN);   
      SOAPElement dataObjectElement = payloadElement.addChildElement ("dataObject", "", HTTP_XMLNS_ORACLE_COM_BAM);
      dataObjectElement.addTextNode(dataObjectName);
      SOAPElement keysElement = payloadElement.addChildElement ("keysCSV", "", HTTP_XMLNS_ORACLE_COM_BAM);
      keysElement.addTextNode(keys);
      SOAPElement xmlPayloadElement = payloadElement.addChildElement ("xmlPayload", "", HTTP_XMLNS_ORACLE_COM_BAM);
      xmlPayloadElement.addTextNode(strPayload);
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Request Element:" + payloadElement);
      }
      SOAPMessage reply = m_dispatch.invoke(request);
      soapBody  = reply.getSOAPBody();
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Response Element:" + soapBody);
      }
      SOAPBodyElement responseElement = (SOAPBodyElement) soapBody.getChildElements(UPSERT_RESPONSE_QN).next();
      SOAPElement resultElement = (SOAPElement) responseElement.getChildElements(UPSERT_RESULT_QN).next();
      if(resultElement != null){
        return Boolean.parseBoolean(resultElement.getValue());
      }
    }catch(Exception ex){
      if(s_oLogger.isLoggable(Level.WARNING))
        s_oLogger.log(Level.WARNING, "Error in upsert webservice", ex);
      throw ex;
    }
    return false;
  }
 
  /**
   * Invokes the delete operation
   * @param dataObjectName
   * @param keys
   * @param strPayload
   * @return
   * @throws Exception
   */
    public Boolean delete (String dataObjectName, String keys, String strPayload) throws Exception {
    // Sends the same three children as update, including xmlPayload, under the Delete names.
    try{
      SOAPMessage request = m_messageFactory.createMessage();
      SOAPBody soapBody = request.getSOAPBody(); 
      SOAPBodyElement payloadElement = soapBody.addBodyElement(DELETE_QN);   
      SOAPElement dataObjectElement = payloadElement.addChildElement ("dataObject", "", HTTP_XMLNS_ORACLE_COM_BAM);
      dataObjectElement.addTextNode(dataObjectName);
      SOAPElement keysElement = payloadElement.addChildElement ("keysCSV", "", HTTP_XMLNS_ORACLE_COM_BAM);
      keysElement.addTextNode(keys);
      SOAPElement xmlPayloadElement = payloadElement.addChildElement ("xmlPayload", "", HTTP_XMLNS_ORACLE_COM_BAM);
      xmlPayloadElement.addTextNode(strPayload);
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Request Element:" + payloadElement);
      }
      SOAPMessage reply = m_dispatch.invoke(request);
      soapBody  = reply.getSOAPBody();
      if(s_oLogger.isLoggable(Level.FINEST)){
        s_oLogger.finest("SOAP Response Element:" + soapBody);
      }
      SOAPBodyElement responseElement = (SOAPBodyElement) soapBody.getChildElements(DELETE_RESPONSE_QN).next();
      SOAPElement resultElement = (SOAPElement) responseElement.getChildElements(DELETE_RESULT_QN).next();
      if(resultElement != null){
        return Boolean.parseBoolean(resultElement.getValue());
      }
    }catch(Exception ex){
      if(s_oLogger.isLoggable(Level.WARNING))
        s_oLogger.log(Level.WARNING, "Error in delete webservice", ex);
      throw ex;
    }
    return false;
  }
  
  /**
   * Test section
   * @param args
   */
  public static void main (String[] args) {
    // Calls batch once: the wrapper holds a single row element whose operation attribute names the
    // action for that row, and the parsed result is printed.
    try{
      DOOperationsDispatch dispatch = 
        new DOOperationsDispatch ("http://bam-server.example:9001",
                                  "<username>",
                                  "<password>");
      
      Boolean oBatRes =
        dispatch.batch("/Samples/Employees",
                       "<payload><_Employees operation=\"Insert\"><_Salesperson>Jane D</_Salesperson><_Sales_Area>BAM2</_Sales_Area><_Sales_Number>1234568</_Sales_Number></_Employees></payload>");
      System.out.println("Output below");
      System.out.println(oBatRes);
    }catch (Exception e) {
        // Any failure, including the exception batch rethrows, ends here as a printed stack trace.
        e.printStackTrace ();
    }    
  }  
}
