/*
 * Supplies descriptive values about the backing store to CCI clients. All three values are
 * literals and are not read from a live connection or its credentials.
 */
package oracle.bam.adapter.adc;

import javax.resource.cci.ConnectionMetaData;

public class ADCConnectionMetaData implements ConnectionMetaData{
    
    public ADCConnectionMetaData() {
        super();
    }

    @Override
    public String getEISProductName() {
        return "BAM Persistence";
    }

    @Override
    public String getEISProductVersion() {
        return "1.0";
    }

    @Override
    public String getUserName() {
        return "JohnDoe";
    }

}
