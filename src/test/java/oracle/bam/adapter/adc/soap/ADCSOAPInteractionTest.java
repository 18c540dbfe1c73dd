/*
 * Runs ADCSOAPInteraction end to end against a local DataObjectOperationsByID service that keeps
 * rows per data object and records the name of each service call. Each test gets a fresh service
 * and a managed connection factory pointed at the port the service reports, executes operations
 * through CCI interactions, then checks the result text, the stored rows and the call list.
 * Batched operations wait in the factory's batch processor for the data object and reach the
 * service only when it flushes.
 */
package oracle.bam.adapter.adc.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.Record;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.xml.transform.dom.DOMSource;

import oracle.bam.adapter.adc.ADCInteractionSpec;
import oracle.bam.adapter.adc.ADCResourceAdapter;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import webservice.DataObjectOperationsByID;

public class ADCSOAPInteractionTest {
    private static final String DATA_OBJECT = "/Samples/Employees";
    private static final XMLRecordFactory RECORDS = new XMLRecordFactory();
    private DataObjectOperationsByID m_oService;
    private ADCSOAPManagedConnectionFactory m_oManagedFactory;

    /**
     * The adapter is started once for the whole class, before any test creates factories.
     */
    @BeforeClass
    public static void startAdapter() throws Exception {
        new ADCResourceAdapter().start(null);
    }

    /**
     * A new service and factory per test keep rows and recorded calls from carrying over between
     * tests.
     */
    @Before
    public void startService() throws Exception {
        m_oService = new DataObjectOperationsByID("jdoe", "secret");
        m_oManagedFactory = new ADCSOAPManagedConnectionFactory();
        m_oManagedFactory.setHostName("localhost");
        m_oManagedFactory.setPortNumber("" + m_oService.start(0));
        m_oManagedFactory.setUserName("jdoe");
        m_oManagedFactory.setPassword("secret");
    }

    @After
    public void stopService() {
        m_oService.stop();
    }

    /**
     * Each call makes a new connection factory, hands it the shared record factory and opens a new
     * connection, whose interaction is returned.
     */
    private Interaction interaction() throws ResourceException {
        ADCSOAPConnectionFactory oFactory = (ADCSOAPConnectionFactory) m_oManagedFactory.createConnectionFactory();
        oFactory.setXMLRecordFactory(RECORDS);
        return oFactory.getConnection().createInteraction();
    }

    private static XMLRecord record(String strPayload) {
        RecordElement oElement = RECORDS.createPayloadRecordElement();
        oElement.setData(strPayload);
        XMLRecord oRecord = RECORDS.createXMLRecord("Request");
        oRecord.setPayloadRecordElement(oElement);
        return oRecord;
    }

    /**
     * One row element of the Employees data object; the update test wraps it in a collection
     * element, so both forms are sent.
     */
    private static String row(String strName, String strArea) {
        return "<_Employees><_Salesperson>" + strName + "</_Salesperson><_Sales_Area>" + strArea
            + "</_Sales_Area></_Employees>";
    }

    /**
     * Every spec keys rows on _Salesperson, which is how update and delete find the row they
     * change.
     */
    private static ADCInteractionSpec spec(String strOperation, boolean bBatch) {
        ADCInteractionSpec oSpec = new ADCInteractionSpec();
        oSpec.setDataObjectName(DATA_OBJECT);
        oSpec.setOperationType(strOperation);
        oSpec.setKeys("_Salesperson");
        oSpec.setInBatch(bBatch);
        return oSpec;
    }

    /** Executes one operation and returns the output record's result text. */
    private static String execute(Interaction oInteraction, String strOperation, boolean bBatch,
                                  String strPayload) throws ResourceException {
        XMLRecord oOutput = RECORDS.createXMLRecord("Response");
        oInteraction.execute(spec(strOperation, bBatch), record(strPayload), oOutput);
        // The text of the whole Response element, which the tests compare with true or false.
        return ((Element) ((DOMSource) oOutput.getPayloadRecordElement().getData()).getNode()).getTextContent();
    }

    private List<Map<String, String>> rows() {
        return m_oService.getRows(DATA_OBJECT);
    }

    @Test
    public void directOperationsChangeTheRows() throws Exception {
        Interaction oInteraction = interaction();
        // Operation names are given in mixed case here; each successful call answers true.
        assertEquals("true", execute(oInteraction, "insert", false, row("Jane", "North")));
        assertEquals("true", execute(oInteraction, "Update", false,
                                     "<_EmployeesCollection>" + row("Jane", "South") + "</_EmployeesCollection>"));
        assertEquals("true", execute(oInteraction, "upsert", false, row("John", "East")));
        assertEquals("[{_Salesperson=Jane, _Sales_Area=South}, {_Salesperson=John, _Sales_Area=East}]",
                     rows().toString());
        assertEquals("true", execute(oInteraction, "delete", false, row("Jane", "South")));
        // Updating the row just deleted answers false instead of throwing, and the service still
        // records that Update call.
        assertEquals("false", execute(oInteraction, "update", false, row("Jane", "West")));
        assertEquals("[{_Salesperson=John, _Sales_Area=East}]", rows().toString());
        assertEquals(Arrays.asList("Insert", "Update", "Upsert", "Delete", "Update"), m_oService.getCalls());
    }

    @Test
    public void batchedRowsArriveInOneBatchCall() throws Exception {
        Interaction oInteraction = interaction();
        execute(oInteraction, "insert", true, row("Jane", "North"));
        execute(oInteraction, "insert", true, row("John", "East"));
        execute(oInteraction, "update", true, row("Jane", "South"));
        execute(oInteraction, "delete", true, row("John", "East"));
        // The four batched operations have made no service call by this point; they are held in
        // the data object's batch processor.
        assertEquals("[]", m_oService.getCalls().toString());

        // Closing the processor flushes all four as one Batch call: Jane ends at South, and John's
        // insert is undone by his delete.
        m_oManagedFactory.getBatchProcessBean(DATA_OBJECT).getBatchProcessor().close();
        assertEquals(Arrays.asList("Batch"), m_oService.getCalls());
        assertEquals("[{_Salesperson=Jane, _Sales_Area=South}]", rows().toString());
    }

    /**
     * Runs a direct insert that must end in ResourceException.
     */
    private static void assertRejected(Interaction oInteraction, XMLRecord oInput, Record oOutput) {
        try {
            oInteraction.execute(spec("insert", false), oInput, oOutput);
            fail("the call must be rejected");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void refusedCredentialsAndBadRecordsEndInResourceException() throws Exception {
        Interaction oInteraction = interaction();
        // Null input and output records are refused.
        assertRejected(oInteraction, null, null);
        // An output Record that is not an XMLRecord is refused even though the input is valid.
        assertRejected(oInteraction, record(row("Jane", "North")), new Record() {
            public String getRecordName() { return null; }
            public void setRecordName(String s) { }
            public String getRecordShortDescription() { return null; }
            public void setRecordShortDescription(String s) { }
            public Object clone() { return this; }
        });
        // The password changes on the factory after the interaction exists, and the call is still
        // refused, so the existing interaction sees the changed setting.
        m_oManagedFactory.setPassword("wrong");
        assertRejected(oInteraction, record(row("Jane", "North")), null);
        // None of the refused calls stored a row.
        assertEquals("[]", rows().toString());
    }

    @Test
    public void subjectCredentialIsTheOneTheServiceSees() throws Exception {
        // The factory's own credentials are wrong, so the insert below can only succeed with the
        // credential mapped into the subject for this factory.
        m_oManagedFactory.setUserName("nobody");
        m_oManagedFactory.setPassword("wrong");
        PasswordCredential oCredential = new PasswordCredential("jdoe", "secret".toCharArray());
        oCredential.setManagedConnectionFactory(m_oManagedFactory);
        Subject oSubject = new Subject();
        oSubject.getPrivateCredentials().add(oCredential);

        ManagedConnection oManaged = m_oManagedFactory.createManagedConnection(oSubject, null);
        ADCSOAPConnection oConnection = (ADCSOAPConnection) oManaged.getConnection(oSubject, null);
        oConnection.setRecordFactory(RECORDS);

        // A second caller's subject neither changes the first connection's credential nor matches it.
        PasswordCredential oOtherCredential = new PasswordCredential("other", "other".toCharArray());
        oOtherCredential.setManagedConnectionFactory(m_oManagedFactory);
        Subject oOtherSubject = new Subject();
        oOtherSubject.getPrivateCredentials().add(oOtherCredential);
        m_oManagedFactory.createManagedConnection(oOtherSubject, null);
        assertNull(m_oManagedFactory.matchManagedConnections(Collections.singleton(oManaged), oOtherSubject, null));

        // The insert succeeds and stores one row, so the subject's credential is the one the
        // service received.
        assertEquals("true", execute(oConnection.createInteraction(), "insert", false, row("Jane", "North")));
        assertEquals(1, rows().size());
    }

    @Test
    public void aRowTheBatchCannotTakeEndsInResourceException() throws Exception {
        Interaction oInteraction = interaction();
        // The processor comes from the factory and its limits are changed in place: one row per
        // batch, one pending call, and no blocking when full.
        SOAPBatchProcessor oProcessor = m_oManagedFactory.getBatchProcessBean(DATA_OBJECT).getBatchProcessor();
        oProcessor.setBlockOnBatchFull(false);
        oProcessor.setRowsPerBatchUpperLimit(1);
        oProcessor.setPendingCallsLimit(1);
        // Stopping the service before the first row means no flush can finish during this test.
        m_oService.stop();
        execute(oInteraction, "insert", true, row("Jane", "North"));
        // The first batch is queued, and its flush waits to retry while the service is down.
        execute(oInteraction, "insert", true, row("John", "East"));
        try {
            // The third row finds John's batch at the upper limit of one with no room to queue it;
            // the batch-full condition reaches the caller as ResourceException.
            execute(oInteraction, "insert", true, row("Jim", "West"));
            fail("a full batch with a full queue must be reported");
        } catch (ResourceException expected) {
        }
    }
}
