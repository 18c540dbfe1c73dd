/*
 * Checks that ADCResourceAdapter's setters store their values as strings under fixed keys in the
 * Configuration singleton, and that start loads the shipped configuration only on its first run.
 * Both tests read and write the same singleton.
 */
package oracle.bam.adapter.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oracle.bam.adapter.common.configuration.ConfigParameterName;
import oracle.bam.adapter.common.configuration.Configuration;

import org.junit.Test;

public class ADCResourceAdapterTest {

    /**
     * Reads a key back as a string; a key that was never set gives null.
     */
    private static String value(String strName) {
        return Configuration.getInstance().getStringParameterValue(new ConfigParameterName(strName));
    }

    @Test
    public void settersWriteTheirKeys() {
        ADCResourceAdapter oAdapter = new ADCResourceAdapter();
        oAdapter.setSOAP_Batch_Lower_Limit(3);
        oAdapter.setSOAP_Batch_Upper_Limit(9);
        oAdapter.setSOAP_Number_Batches(2);
        oAdapter.setSOAP_Batch_Timeout(700);
        oAdapter.setSOAP_Block_On_Batch_Full(false);
        oAdapter.setBatch_Lower_Limit(50);
        oAdapter.setNumber_Batches(4);

        assertEquals("3", value("Adapter_SOAP_Batching_Limit_Lower"));
        assertEquals("9", value("Adapter_SOAP_Batching_Limit_Upper"));
        assertEquals("2", value("Adapter_SOAP_Batching_Limit_PendingCalls"));
        assertEquals("700", value("Adapter_SOAP_Batching_Timeout"));
        assertEquals("false", value("Adapter_SOAP_Batching_BlockOnBatchFull"));
        assertEquals("50", value("ActiveDataCache_Datasets_Batching_Limit_Lower"));
        assertEquals("4", value("ActiveDataCache_Datasets_Batching_Limit_PendingCalls"));

        // setBlock_On_Batch_Full also writes the data store server retry settings: true gives an
        // interval of 240000 with 24 retries, false gives 2000 with 0.
        oAdapter.setBlock_On_Batch_Full(true);
        assertEquals("240000", value("Client_DataStoreServer_ConnectionRetryInterval"));
        assertEquals("24", value("Client_DataStoreServer_MaxConnectionRetries"));
        oAdapter.setBlock_On_Batch_Full(false);
        assertEquals("2000", value("Client_DataStoreServer_ConnectionRetryInterval"));
        assertEquals("0", value("Client_DataStoreServer_MaxConnectionRetries"));
    }

    @Test
    public void startLoadsTheShippedConfigurationOnce() throws Exception {
        // The shipped retry interval must be absent before start, so the 30000 read afterwards can
        // only come from start.
        assertNull(value("Adapter_SOAP_Batching_RetryInterval"));
        ADCResourceAdapter oAdapter = new ADCResourceAdapter();
        oAdapter.start(null);
        assertTrue(oAdapter.isAdapterStarted());
        assertEquals("30000", value("Adapter_SOAP_Batching_RetryInterval"));

        // A value written after the first start must survive a second start, which shows that
        // start does not load the configuration again.
        Configuration.getInstance().addProperty("Adapter_SOAP_Batching_RetryInterval", "1");
        oAdapter.start(null);
        assertEquals("1", value("Adapter_SOAP_Batching_RetryInterval"));
    }
}
