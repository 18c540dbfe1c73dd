package oracle.bam.adapter.adc;

import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Managed-connection view of the same fixed product name, version and user name; no limit on the
 * number of connections is known.
 */
public class ADCManagedConnectionMetaData extends ADCConnectionMetaData implements ManagedConnectionMetaData {

    @Override
    public int getMaxConnections() {
        return 0;
    }
}
