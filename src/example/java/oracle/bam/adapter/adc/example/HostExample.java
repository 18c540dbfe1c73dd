package oracle.bam.adapter.adc.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.xml.transform.dom.DOMSource;

import oracle.bam.adapter.adc.ADCInteractionSpec;
import oracle.bam.adapter.adc.ADCResourceAdapter;
import oracle.bam.adapter.adc.soap.ADCSOAPConnectionFactory;
import oracle.bam.adapter.adc.soap.ADCSOAPInteraction;
import oracle.bam.adapter.adc.soap.ADCSOAPManagedConnectionFactory;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;

import org.w3c.dom.Element;

/**
 * Example that plays the host's part, as a container and an integration engine would: starts the
 * adapter, sets up its factories and executes one operation per payload file. Not in the adapter's
 * jar. Arguments: host port user password dataObject operation keys|- batch|direct payloadFile...
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        new ADCResourceAdapter().start(null);

        ADCSOAPManagedConnectionFactory oManagedFactory = new ADCSOAPManagedConnectionFactory();
        oManagedFactory.setHostName(args[0]);
        oManagedFactory.setPortNumber(args[1]);
        oManagedFactory.setUserName(args[2]);
        oManagedFactory.setPassword(args[3]);
        ADCSOAPConnectionFactory oFactory = (ADCSOAPConnectionFactory) oManagedFactory.createConnectionFactory();
        XMLRecordFactory oRecordFactory = new XMLRecordFactory();
        oFactory.setXMLRecordFactory(oRecordFactory);

        boolean bBatch = args[7].equalsIgnoreCase("batch");
        Connection oConnection = oFactory.getConnection();
        Interaction oInteraction = oConnection.createInteraction();
        for (int i = 8; i < args.length; i++) {
            ADCInteractionSpec oSpec = new ADCInteractionSpec();
            oSpec.setDataObjectName(args[4]);
            oSpec.setOperationType(args[5]);
            oSpec.setKeys(args[6].equals("-") ? null : args[6]);
            oSpec.setInBatch(bBatch);
            RecordElement oPayload = oRecordFactory.createPayloadRecordElement();
            oPayload.setData(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
            XMLRecord oInput = oRecordFactory.createXMLRecord("Request");
            oInput.setPayloadRecordElement(oPayload);
            XMLRecord oOutput = oRecordFactory.createXMLRecord("Response");
            boolean bResult = oInteraction.execute(oSpec, oInput, oOutput);
            Element oResponse = (Element) ((DOMSource) oOutput.getPayloadRecordElement().getData()).getNode();
            System.out.println(args[i] + ": " + bResult + " " + ADCSOAPInteraction.toString(oResponse));
        }
        oConnection.close();
        if (bBatch) {
            // Flushes what is still batched; the flush timer thread would otherwise keep the JVM up.
            oManagedFactory.getBatchProcessBean(args[4]).getBatchProcessor().close();
        }
        System.exit(0);
    }
}
