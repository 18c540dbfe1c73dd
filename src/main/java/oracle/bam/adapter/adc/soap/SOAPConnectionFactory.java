package oracle.bam.adapter.adc.soap;

import javax.resource.cci.ConnectionFactory;

import oracle.tip.adapter.api.record.XMLRecordFactory;

/**
 * Connection factory type of the ADC adapter that the container binds and the integration engine
 * looks up. The engine hands in its record factory before asking for connections.
 */
public interface SOAPConnectionFactory extends ConnectionFactory {

    public String getDescription();

    public void setXMLRecordFactory(XMLRecordFactory xrf);
}
