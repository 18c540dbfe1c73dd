/*
 * Reports fixed metadata for the adapter through the standard CCI ResourceAdapterMetaData
 * interface. Every getter returns a constant or a literal, so instances hold no state and any
 * number of them can be created, as the connection factory and the resource adapter each do.
 */
package oracle.bam.adapter.adc;

import javax.resource.cci.ResourceAdapterMetaData;

public class ADCAdapterMetaData implements ResourceAdapterMetaData{

    static final String ADAPTER_NAME = "BAM ADC Adapter";
    static final String ADAPTER_DESC = "BAM ADC adapter to communicate with Bam Persistence.";
    static final String ADAPTER_VENDOR = "BAM team";
    static final String ADAPTER_VERSION = "1.0";
    /**
     * The value is read from the class at class initialisation, so renaming or moving the
     * interaction spec class changes the reported name with it.
     */
    static final String INTERACTION_SPEC_TYPE = ADCInteractionSpec.class.getName();
    static final String SPEC_VERSION = "1.5";


    @Override
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    @Override
    public String getAdapterShortDescription() {
        return ADAPTER_DESC;
    }

    @Override
    public String getAdapterVendorName() {
        return ADAPTER_VENDOR;
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public String[] getInteractionSpecsSupported() {
        // A new array is built on each call, so a caller that changes its copy cannot affect what
        // later callers receive.
        return new String[] { INTERACTION_SPEC_TYPE };
    }

    @Override
    public String getSpecVersion() {
        return SPEC_VERSION;
    }

    @Override
    public boolean supportsExecuteWithInputAndOutputRecord() {
        return true;
    }

    @Override
    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }

    @Override
    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }

}
