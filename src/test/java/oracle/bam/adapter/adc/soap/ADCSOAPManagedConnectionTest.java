/*
 * Tests ADCSOAPManagedConnection's handle lifecycle and
 * ADCSOAPManagedConnectionFactory.matchManagedConnections without any service: the events sent
 * when handles close or the connection is destroyed, and which pooled connection a factory picks.
 */
package oracle.bam.adapter.adc.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

import org.junit.Test;

public class ADCSOAPManagedConnectionTest {

    /** Registers itself and records the handle of every CONNECTION_CLOSED event. */
    private static class ClosedHandles extends ArrayList<Object> implements ConnectionEventListener {
        /**
         * Registering in the constructor means the listener sees every event from the moment it
         * exists.
         */
        ClosedHandles(ADCSOAPManagedConnection oConnection) {
            oConnection.addConnectionEventListener(this);
        }
        /**
         * Fails the test if a close callback carries any other event id.
         */
        public void connectionClosed(ConnectionEvent oEvent) {
            assertEquals(ConnectionEvent.CONNECTION_CLOSED, oEvent.getId());
            add(oEvent.getConnectionHandle());
        }
        public void localTransactionStarted(ConnectionEvent oEvent) { }
        public void localTransactionCommitted(ConnectionEvent oEvent) { }
        public void localTransactionRolledback(ConnectionEvent oEvent) { }
        public void connectionErrorOccurred(ConnectionEvent oEvent) { }
    }

    private static ADCSOAPManagedConnectionFactory factory(String strHost) {
        ADCSOAPManagedConnectionFactory oFactory = new ADCSOAPManagedConnectionFactory();
        oFactory.setHostName(strHost);
        return oFactory;
    }

    /**
     * Passes a null subject and null request info, so no subject credential is involved.
     */
    private static ADCSOAPManagedConnection connection(String strHost) throws Exception {
        return (ADCSOAPManagedConnection) factory(strHost).createManagedConnection(null, null);
    }

    @Test
    public void closeTellsTheListenersWhichHandle() throws Exception {
        ADCSOAPManagedConnection oConnection = connection("localhost");
        ClosedHandles oListener = new ClosedHandles(oConnection);
        Object oHandle = oConnection.getConnection(null, null);
        ((ADCSOAPConnection) oHandle).close();
        ((ADCSOAPConnection) oHandle).close();
        assertEquals(Arrays.asList(oHandle), oListener);
    }

    @Test
    public void destroyClosesEveryHandle() throws Exception {
        ADCSOAPManagedConnection oConnection = connection("localhost");
        ClosedHandles oListener = new ClosedHandles(oConnection);
        Object oFirst = oConnection.getConnection(null, null);
        Object oSecond = oConnection.getConnection(null, null);
        // destroy sends one closed event for each open handle; sets are compared so the test does
        // not depend on their order.
        oConnection.destroy();
        assertEquals(2, oListener.size());
        assertEquals(new HashSet<Object>(Arrays.asList(oFirst, oSecond)), new HashSet<Object>(oListener));
    }

    @Test
    public void matchReturnsAConnectionOfAnEqualFactory() throws Exception {
        ADCSOAPManagedConnection oOther = connection("elsewhere");
        ADCSOAPManagedConnection oSameHost = connection("localhost");
        // The pool mixes a non-connection object with connections of two factories; the one whose
        // factory equals a fresh factory for the same host is returned.
        List<Object> oPool = Arrays.asList("not a connection", oOther, oSameHost);
        assertSame(oSameHost, factory("localhost").matchManagedConnections(new HashSet<Object>(oPool), null, null));
        // A connection whose factory differs only in port does not match either, so factory
        // equality covers both host and port.
        ADCSOAPManagedConnectionFactory oOtherPort = factory("localhost");
        oOtherPort.setPortNumber("9002");
        List<Object> oOthers = Arrays.asList(oOther, oOtherPort.createManagedConnection(null, null));
        assertNull(factory("localhost").matchManagedConnections(new HashSet<Object>(oOthers), null, null));
    }
}
