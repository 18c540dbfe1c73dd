package oracle.bam.adapter.adc;

import oracle.bam.adapter.adc.soap.SOAPConnectionFactory;

/**
 * The same connection factory type under the name that ADCConnectionFactory implements.
 */
public interface RMIConnectionFactory extends SOAPConnectionFactory {
}
