/*
 * Tests BatchProcessor through a subclass whose batches record each flush in memory instead of
 * sending it: when batches flush, what a full batch with a full queue does, how failures are
 * retried or suspend the processor, and flush on demand. Flushes can run on another thread, so the
 * shared fields are concurrent types or volatile and tests wait with timeouts.
 */
package oracle.bam.adapter.common.batching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import oracle.beam.common.exceptions.BatchIsFullException;

import org.junit.Test;

public class BatchProcessorTest {

    /** Records each flushed batch; fails the next failuresLeft attempts with failure. */
    static class Processor extends BatchProcessor<String> {
        final BlockingQueue<List<String>> flushed = new LinkedBlockingQueue<List<String>>();
        final List<Long> attempts = new CopyOnWriteArrayList<Long>();
        final AtomicInteger failuresLeft = new AtomicInteger();
        volatile Exception failure;
        /**
         * When set, every flush first blocks on this latch, holding a flush in progress until the
         * test counts it down.
         */
        volatile CountDownLatch gate;

        /**
         * Arguments in order: the rows that trigger a flush, the most rows per batch, the
         * pending-calls limit, and the timeout in milliseconds after which a partial batch is
         * flushed.
         */
        Processor(int iLower, int iUpper, int iPendingCalls, int iTimeout) {
            setRowsPerBatchLowerLimit(iLower);
            setRowsPerBatchUpperLimit(iUpper);
            setPendingCallsLimit(iPendingCalls);
            setBatchTimeout(iTimeout);
        }

        protected String getDescription() { return "test"; }

        protected Logger getLogger() { return Logger.getLogger(BatchProcessorTest.class.getName()); }

        protected Batch<String> newBatch() { return new TestBatch(this); }
    }

    static class TestBatch extends Batch<String> {
        private final Processor m_oProcessor;

        TestBatch(Processor oProcessor) {
            super(oProcessor);
            m_oProcessor = oProcessor;
        }

        /**
         * Records the attempt time first, so failed attempts are counted and their spacing can be
         * measured. While failuresLeft is positive it throws the shared failure and counts down;
         * after that the rows are copied to flushed and their count is returned.
         */
        protected int flush() throws Exception {
            m_oProcessor.attempts.add(System.nanoTime());
            if (m_oProcessor.gate != null) m_oProcessor.gate.await();
            if (m_oProcessor.failuresLeft.getAndDecrement() > 0) throw m_oProcessor.failure;
            List<String> oRows = new ArrayList<String>();
            for (int i = 0; i < getSize(); i++) oRows.add(getEntry(i));
            m_oProcessor.flushed.add(oRows);
            return getSize();
        }
    }

    /**
     * Waits up to 5 seconds, since the flush can happen on another thread.
     */
    private static List<String> next(Processor oProcessor) throws InterruptedException {
        return oProcessor.flushed.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Polls toString every 10 ms, at most 500 times, for the SUSPENDED state the processor reports
     * there.
     */
    private static void awaitSuspended(Processor oProcessor) throws InterruptedException {
        for (int i = 0; i < 500 && !oProcessor.toString().contains("SUSPENDED"); i++) Thread.sleep(10);
        assertTrue(oProcessor.toString().contains("SUSPENDED"));
    }

    @Test
    public void lowerLimitTimeoutAndCloseEachFlushABatch() throws Exception {
        Processor oProcessor = new Processor(3, 10, 10, 300);
        oProcessor.batch("a");
        oProcessor.batch("b");
        // Two rows are below the lower limit of 3, so nothing flushes within 100 ms; the third row
        // triggers the flush.
        assertNull(oProcessor.flushed.poll(100, TimeUnit.MILLISECONDS));
        oProcessor.batch("c");
        assertEquals(Arrays.asList("a", "b", "c"), next(oProcessor));

        long lStart = System.nanoTime();
        oProcessor.batch("d");
        assertEquals(Arrays.asList("d"), next(oProcessor));
        // Alone below the lower limit, d is flushed by the 300 ms timeout; the check allows 50 ms
        // of timer slack.
        assertTrue(System.nanoTime() - lStart >= TimeUnit.MILLISECONDS.toNanos(250));

        oProcessor.setBatchTimeout(60000);
        oProcessor.batch("e");
        // With a 60 s timeout only close can flush e, and it has done so when close returns, as
        // the poll does not wait.
        oProcessor.close();
        assertEquals(Arrays.asList("e"), oProcessor.flushed.poll());
    }

    @Test
    public void fullQueueAtTheUpperLimitThrowsOrBlocks() throws Exception {
        Processor oProcessor = new Processor(1, 2, 1, 60000);
        oProcessor.setBlockOnBatchFull(false);
        oProcessor.gate = new CountDownLatch(1);
        oProcessor.batch("e1");
        while (oProcessor.attempts.isEmpty()) Thread.sleep(5);
        oProcessor.batch("e2");
        // e2 and e3 fill one batch to the upper limit of 2 while e1's flush is held, so with a
        // pending-calls limit of 1 e4 finds no room.
        oProcessor.batch("e3");
        try {
            oProcessor.batch("e4");
            fail("a full batch with a full queue must be refused");
        } catch (BatchIsFullException expected) {
        }

        // With blocking on, the same row makes the caller wait instead of throwing; opening the
        // gate lets the flushes run and the caller finish.
        oProcessor.setBlockOnBatchFull(true);
        Thread oCaller = new Thread(() -> {
            try { oProcessor.batch("e4"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        oCaller.start();
        oCaller.join(300);
        assertTrue("the caller waits for room in the queue", oCaller.isAlive());
        oProcessor.gate.countDown();
        oCaller.join(5000);
        assertFalse(oCaller.isAlive());

        // waitForFlush returns 4, matching the four rows, and the batches come out as e1, then e2
        // with e3, then e4.
        assertEquals(4, oProcessor.waitForFlush());
        assertEquals(Arrays.asList("e1"), oProcessor.flushed.poll());
        assertEquals(Arrays.asList("e2", "e3"), oProcessor.flushed.poll());
        assertEquals(Arrays.asList("e4"), oProcessor.flushed.poll());
    }

    @Test
    public void connectionFailuresAreRetriedAtADoublingIntervalUpToTheMaximum() throws Exception {
        Processor oProcessor = new Processor(1, 10, 10, 60000);
        oProcessor.setRetryInterval(100);
        oProcessor.setMaxRetryInterval(10000);
        oProcessor.setMaximumRetries(5);
        // The failure only has a ConnectException as its cause and is still retried, so a wrapped
        // ConnectException counts as a connection failure.
        oProcessor.failure = new Exception("wrapped", new ConnectException("refused"));
        oProcessor.failuresLeft.set(2);
        oProcessor.batch("x");
        assertEquals(Arrays.asList("x"), next(oProcessor));
        assertEquals(3, oProcessor.attempts.size());
        // Two failures then a success make three attempts; gaps of at least 100 ms and then 200
        // ms, less 5 ms of slack, show the interval doubling.
        long lFirstGap = oProcessor.attempts.get(1) - oProcessor.attempts.get(0);
        long lSecondGap = oProcessor.attempts.get(2) - oProcessor.attempts.get(1);
        assertTrue(lFirstGap >= TimeUnit.MILLISECONDS.toNanos(95));
        assertTrue(lSecondGap >= TimeUnit.MILLISECONDS.toNanos(195));

        oProcessor.attempts.clear();
        // With one retry and every attempt failing, the processor stops after two attempts,
        // nothing reaches flushed, and waitForFlush still returns 1.
        oProcessor.setMaximumRetries(1);
        oProcessor.failuresLeft.set(100);
        oProcessor.batch("y");
        assertEquals(1, oProcessor.waitForFlush());
        assertEquals(2, oProcessor.attempts.size());
        assertNull(oProcessor.flushed.poll());
    }

    @Test
    public void otherFailuresSuspendUntilReset() throws Exception {
        Processor oProcessor = new Processor(1, 10, 10, 60000);
        oProcessor.setSuspendOnException(true);
        IllegalStateException oFailure = new IllegalStateException("rejected");
        oProcessor.failure = oFailure;
        oProcessor.failuresLeft.set(1);
        // A failure that is not a connection failure suspends the processor when
        // suspendOnException is set.
        oProcessor.batch("a");
        awaitSuspended(oProcessor);
        try {
            // The next caller gets the stored exception object itself; the call after that returns
            // false.
            oProcessor.batch("b");
            fail("the stored failure must reach the next caller");
        } catch (IllegalStateException e) {
            assertSame(oFailure, e);
        }
        assertFalse(oProcessor.batch("c"));

        // After reset only d is flushed, as the assertNull shows, so b and c were not kept.
        oProcessor.reset();
        assertFalse(oProcessor.toString().contains("SUSPENDED"));
        oProcessor.batch("d");
        assertEquals(Arrays.asList("d"), next(oProcessor));
        assertNull(oProcessor.flushed.poll());
    }

    @Test
    public void disconnectSuspendsWhenAskedInsteadOfRetrying() throws Exception {
        Processor oProcessor = new Processor(1, 10, 10, 60000);
        oProcessor.setSuspendOnDisconnect(true);
        // With suspendOnDisconnect, a ConnectException suspends after a single attempt instead of
        // retrying; later rows return false and waitForFlush returns 0.
        oProcessor.failure = new ConnectException("refused");
        oProcessor.failuresLeft.set(1);
        oProcessor.batch("a");
        awaitSuspended(oProcessor);
        assertFalse(oProcessor.batch("b"));
        assertEquals(0, oProcessor.waitForFlush());
        assertEquals(1, oProcessor.attempts.size());
        assertNull(oProcessor.flushed.poll());

        oProcessor.reset();
        oProcessor.batch("c");
        assertEquals(Arrays.asList("c"), next(oProcessor));
    }

    @Test
    public void flushOnDemandSignalsTheLimitAndCountsTheOperations() throws Exception {
        Processor oProcessor = new Processor(1, 10, 10, 100);
        // In flush-on-demand mode batch returns true once the batch holds 2 rows, a third row is
        // refused, and the 100 ms timeout flushes nothing; only the explicit flush does, returning
        // 2.
        oProcessor.setFlushOnDemand(true);
        oProcessor.setRowsPerFlushOnDemand(2);
        assertFalse(oProcessor.batch("a"));
        assertTrue(oProcessor.batch("b"));
        try {
            oProcessor.batch("c");
            fail("the batch is full until it is flushed");
        } catch (BatchIsFullException expected) {
        }
        assertNull(oProcessor.flushed.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(2, oProcessor.flush());
        assertEquals(Arrays.asList("a", "b"), oProcessor.flushed.poll());
    }
}
