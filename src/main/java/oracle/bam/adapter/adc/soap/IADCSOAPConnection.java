package oracle.bam.adapter.adc.soap;

import java.util.logging.Logger;

import javax.resource.cci.Connection;

import oracle.tip.adapter.api.record.XMLRecordFactory;

/**
 * CCI connection handle of the ADC SOAP adapter, as the connection factories and interactions see
 * it: it carries the factory's logger and record factory, and reaches the web service settings
 * through the managed connection it is attached to.
 */
public interface IADCSOAPConnection extends Connection {

    public void setLogger(Logger logger);

    public void setRecordFactory(XMLRecordFactory oRecordFactory);

    public XMLRecordFactory getRecordFactory();

    public ADCSOAPManagedConnection getADCSOAPManagedConnection();

    public String getHostName();

    public String getPortNumber();

    public String getIsHTTPSEnabledWebService();
}
