/*
 * Collects entries into a current batch, hands full or timed-out batches to a queue, and writes
 * them from a single background thread so callers never wait on the slow write itself. A caller
 * adds an entry with batch(). The batch is queued when it reaches the lower limit, when it hits
 * the upper limit, or when a timer on the shared flush timer fires after the batch timeout. The
 * executor runs run(), which flushes the head of the queue outside the lock, then retries,
 * suspends or removes it and starts on the next one. All mutable state is guarded by one lock
 * object, and callers block on it with wait() until run() calls notifyAll(). Subclasses supply the
 * batch type, the logger and the description.
 */
package oracle.bam.adapter.common.batching;

import java.io.Serializable;
import java.net.ConnectException;
import java.rmi.NoSuchObjectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;

import oracle.beam.common.exceptions.BatchIsFullException;
import oracle.beam.common.logging.Log;

import weblogic.jdbc.extensions.ConnectionDeadSQLException;
import weblogic.jdbc.extensions.PoolDisabledSQLException;
import weblogic.rmi.ServerShuttingDownException;

/**
 * Runs itself as the executor task, so each queued or retried flush is a submission of this same
 * object, and the single-thread executor keeps those flushes sequential.
 */
public abstract class BatchProcessor<T> implements Runnable {

  private final static String c_FlushThreadName = "BatchFlushTimer";
  /**
   * One timer thread is shared by every processor instance; it only queues batches and never
   * writes them, so a slow write in one processor cannot hold up another processor's timeouts.
   */
  private static Timer s_FlushTimer = new Timer(c_FlushThreadName);
  /**
   * Source of the per-instance serial numbers 0, 1, 2, and so on, used in log prefixes and thread
   * names.
   */
  private static AtomicLong s_oSerialNumbers = new AtomicLong();
  /**
   * Created on first use by getExecutorService() and set back to null by close(), so a flush after
   * close builds a fresh executor.
   */
  private ScheduledExecutorService m_oExecutorService;
  /**
   * Becomes the context class loader of the executor thread; it only takes effect if set before
   * the first flush creates that thread.
   */
  private ClassLoader m_oClassLoader;
  /**
   * Guards every field below that the caller, timer and executor threads share, and is the monitor
   * that all wait() and notifyAll() calls use.
   */
  protected Object m_oBatchProcessorLock;
  private String m_strSerialNumber;
  /**
   * Counter for getBatchSerialNumber(), kept separate from the static counter so that batch
   * numbers restart at 0 for each processor.
   */
  private AtomicLong m_oBatchSerialNumbers;
  /**
   * Running total of the counts returned by Batch.flush(); waitForFlush() returns it and sets it
   * back to zero.
   */
  private int m_iOperationCount;
  /**
   * Only added to while FINER logging is on, because run() only takes timestamps then.
   */
  private long m_lOperationTime;
  /**
   * A non-retryable flush failure saved by run() when suspend-on-exception is set;
   * checkForException() throws it once to the next caller and clears it.
   */
  private Exception m_oException;
  /**
   * The batch now taking entries; it is null only while flush() waits for room in the queue, and
   * callers that find it null block until it is replaced.
   */
  private Batch<T> m_oBatch;
  /**
   * FIFO queue of batches waiting to be written; the head stays in the list during its flush and
   * any retries, so its size includes the batch in progress.
   */
  private ArrayList<Batch<T>> m_oBatches;
  /**
   * Non-null while a timeout task is pending; this stops a second timer from being scheduled for
   * the same batch.
   */
  private QueueTimerTask m_oQueueTimerTask;
  private int m_iPendingCalls;
  private int m_iPendingCallsLimit;
  /**
   * Defaults are 1000 for the lower limit and 5000 for the upper limit. At the lower limit a batch
   * is queued only if the queue has room, so it can keep growing up to the upper limit while the
   * queue is full.
   */
  private int m_iRowsPerBatchLowerLimit;
  private int m_iRowsPerBatchUpperLimit;
  /**
   * Milliseconds from the first entry of a batch until the timer queues it, even if it is small.
   */
  private int m_iBatchTimeout;
  /**
   * In flush-on-demand mode this replaces both limits: batch() reports the batch full at this
   * size, and any further add throws.
   */
  private int m_iRowsPerFlushOnDemand;
  /**
   * Retry delays in milliseconds: 30 s to start, capped at 1 hour. A cap of 0 keeps every retry at
   * the base interval.
   */
  private long m_lRetryInterval;
  private long m_lMaxRetryInterval;
  /**
   * Integer.MAX_VALUE by default, so a retryable failure is retried for as long as it goes on
   * failing; 0 turns retries off.
   */
  private int m_iMaximumRetries;
  private int m_iCountRetries;
  /**
   * Delay used for the last scheduled retry; 0 means no retry sequence is in progress, so the next
   * one starts again at the base interval.
   */
  private long m_lCurrentRetryInterval;
  /**
   * In this mode flush() blocks until the whole queue is written and returns the number of
   * operations.
   */
  private boolean m_bFlushOnDemand;
  private boolean m_bSuspendOnDisconnect;
  /**
   * Either suspended flag stops run() from writing. Queued batches are then removed as discarded,
   * and batch() drops new entries until reset() clears both flags.
   */
  private boolean m_bSuspendedByDisconnect;
  private boolean m_bSuspendOnException;
  /**
   * When false, callers that would have to wait for queue space get a BatchIsFullException
   * instead.
   */
  private boolean m_bBlockOnBatchFull;
  private boolean m_bSuspendedByException;
  private int m_iThreadPriority;
  private boolean m_bConfigurationLogged;

  protected abstract String getDescription();

  protected abstract Logger getLogger();

  /**
   * Called from the constructor and every time a batch is queued, so it must give back a new empty
   * batch each time.
   */
  protected abstract Batch<T> newBatch();

  protected Batch<T> getBatch()
  {
    return m_oBatch;
  }

  protected String getSerialNumber()
  {
    return m_strSerialNumber;
  }
  public int getPendingCallsLimit()
  {
    return m_iPendingCallsLimit;
  }

  public void setPendingCallsLimit(int value)
  {
    m_iPendingCallsLimit = value;
  }
  public int getRowsPerBatchLowerLimit()
  {
    return m_iRowsPerBatchLowerLimit;
  }

  public void setRowsPerBatchLowerLimit(int value)
  {
    m_iRowsPerBatchLowerLimit = value;
  }

  public int getRowsPerBatchUpperLimit()
  {
    return m_iRowsPerBatchUpperLimit;
  }

  public void setRowsPerBatchUpperLimit(int value)
  {
    m_iRowsPerBatchUpperLimit = value;
  }

  public int getBatchTimeout()
  {
    return m_iBatchTimeout;
  }

  public void setBatchTimeout(int value)
  {
    m_iBatchTimeout = value;
  }
  public int getRowsPerFlushOnDemand()
  {
    return m_iRowsPerFlushOnDemand;
  }

  public void setRowsPerFlushOnDemand(int value)
  {
    m_iRowsPerFlushOnDemand = value;
  }
  public long getRetryInterval()
  {
    return m_lRetryInterval;
  }

  public void setRetryInterval(long value)
  {
    m_lRetryInterval = value;
  }

  public long getMaxRetryInterval()
  {
    return m_lMaxRetryInterval;
  }

  public void setMaxRetryInterval(long value)
  {
    m_lMaxRetryInterval = value;
  }

  public int getMaximumRetries()
  {
    return m_iMaximumRetries;
  }

  public void setMaximumRetries(int value)
  {
    m_iMaximumRetries = value;
  }

  public boolean isFlushOnDemand()
  {
    return m_bFlushOnDemand;
  }

  public void setFlushOnDemand(boolean value)
  {
    m_bFlushOnDemand = value;
  }

  public boolean isSuspendOnDisconnect()
  {
    return m_bSuspendOnDisconnect;
  }

  public void setSuspendOnDisconnect(boolean value)
  {
    m_bSuspendOnDisconnect = value;
  }

  public boolean isSuspendOnException()
  {
    return m_bSuspendOnException;
  }

  public void setSuspendOnException(boolean value)
  {
    m_bSuspendOnException = value;
  }

  public boolean isBlockOnBatchFull()
  {
    return m_bBlockOnBatchFull;
  }

  public void setBlockOnBatchFull(boolean value)
  {
    m_bBlockOnBatchFull = value;
  }

  public int getThreadPriority()
  {
    return m_iThreadPriority;
  }

  public void setThreadPriority(int value)
  {
    // Clamps the value into Thread.MIN_PRIORITY..Thread.MAX_PRIORITY, for example 15 becomes 10
    // and 0 becomes 1. It only affects threads the factory creates later, not an executor thread
    // that already exists.
    m_iThreadPriority = value < Thread.MIN_PRIORITY ? Thread.MIN_PRIORITY
                                                    : value >
                                                      Thread.MAX_PRIORITY ? Thread.MAX_PRIORITY
                                                                          : value;
  }

  /**
   * Returns false here; subclasses may override it.
   */
  protected boolean isInTransaction()
  {
    return false;
  }

  protected boolean configurationLogged()
  {
    return m_bConfigurationLogged;
  }

  public void setAdapterClassLoader(ClassLoader loader)
  {
    m_oClassLoader = loader;
  }

  /**
   * Every field is set explicitly, and the serial number is taken before newBatch() so that batch
   * serial numbers built from it have their prefix.
   */
  public BatchProcessor() {
    super();

    m_oExecutorService = null;
    m_oClassLoader = null;
    m_oBatchProcessorLock = new Object();
    m_strSerialNumber = null;
    m_oBatchSerialNumbers = new AtomicLong();
    m_iOperationCount = 0;
    m_lOperationTime = 0;
    m_oException = null;
    m_oBatch = null;
    m_oBatches = null;
    m_oQueueTimerTask = null;
    m_iPendingCalls = 0;
    m_iPendingCallsLimit = 10;
    m_iRowsPerBatchLowerLimit = 1000;
    m_iRowsPerBatchUpperLimit = 5000;
    m_iBatchTimeout = 5000;
    m_iRowsPerFlushOnDemand = 1000;
    m_lRetryInterval = 30L * 1000L;
    m_lMaxRetryInterval = 60L * 60L * 1000L;
    m_iMaximumRetries = Integer.MAX_VALUE;
    m_iCountRetries = 0;
    m_lCurrentRetryInterval = 0;
    m_bFlushOnDemand = false;
    m_bSuspendOnDisconnect = false;
    m_bSuspendedByDisconnect = false;
    m_bSuspendOnException = false;
    m_bBlockOnBatchFull = true;
    m_bSuspendedByException = false;
    m_iThreadPriority = Thread.NORM_PRIORITY;
    m_bConfigurationLogged = false;

    // getAndAdd returns the old value, so the first processor gets serial "0".
    m_strSerialNumber = Long.toString(s_oSerialNumbers.getAndAdd(1L));
    m_oBatches = new ArrayList<Batch<T>>();
    m_oBatch = newBatch();
  }

  /**
   * Queues and waits out the current batch, then stops the executor. Because the executor
   * reference is nulled first, a later flush would start a new one rather than use the one being
   * shut down.
   */
  public void close() throws Exception {
    if(getLogger().isLoggable(Level.FINER)) {
      getLogger().log(Level.FINER, Log.tid() + this + "Closing batch processor.");
    }

    synchronized(m_oBatchProcessorLock) {
      // Flush any pending entries.

      flush();
      // Blocks until the queue is empty; with a failing retryable write and the default retry
      // count, that wait lasts as long as the failures do.
      waitForFlush();

      // Shutdown the executor.

      if(m_oExecutorService != null) {
        ScheduledExecutorService oExecutorService = m_oExecutorService;
        m_oExecutorService = null;
        oExecutorService.shutdown();
        // Gives running and ready tasks one second, then interrupts them with shutdownNow() if the
        // executor has not terminated.
        try {oExecutorService.awaitTermination(1000L, TimeUnit.MILLISECONDS);} catch(InterruptedException e) {}
        if(!oExecutorService.isTerminated()) {
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Forcing shutdown of executor.");
          }
          oExecutorService.shutdownNow();
        }

        if(getLogger().isLoggable(Level.FINER)) {
          if(!oExecutorService.isTerminated()) {
            getLogger().log(Level.FINER, Log.tid() + this + "Unable to shutdown executor.");
          } else {
            getLogger().log(Level.FINER, Log.tid() + this + "Executor successfully shutdown.");
          }
        }
      }



    }

    if(getLogger().isLoggable(Level.FINER)) {
      getLogger().log(Level.FINER, Log.tid() + this + "Batch processor closed.");
    }

  }

  /**
   * Used as the prefix of every log line, so it ends in ": " and reports ACTIVE only when neither
   * suspension flag is set.
   */
  public String toString()
  {
    StringBuilder oStringBuilder = new StringBuilder(256);
    oStringBuilder.append("BatchProcessor(").append(getSerialNumber()).append(")");
    oStringBuilder.append(" STATE[");
    oStringBuilder.append(!m_bSuspendedByDisconnect && !m_bSuspendedByException ? "ACTIVE] " : "SUSPENDED] ");
    oStringBuilder.append(getDescription());
    oStringBuilder.append("]: ");
    return oStringBuilder.toString();
  }

  /**
   * Returns true only in flush-on-demand mode once the batch reaches the on-demand limit, telling
   * the caller to flush. It returns false when the entry was added below that point or was dropped
   * because the processor is suspended. It can block in spaceAvailable() and can throw a saved
   * flush exception or a BatchIsFullException.
   */
  public boolean batch(T in_oBatchEntry) throws Exception {
    // Synchronize to ensure that the batch processor
    // is properly prepared for the adding the entry.

    boolean bBatchIsFull = true;
    synchronized(m_oBatchProcessorLock) {
      if(!configurationLogged()) {
        logConfiguration(Level.FINE);
      }

      // isSuspended() also rethrows and clears any saved flush exception, so the first call after
      // a failure throws and later calls just drop the entry.
      if(isSuspended()) {
        bBatchIsFull = false;
      } else if(spaceAvailable()) {
        // Batch the entry and check for queueing.

        getBatch().batch(in_oBatchEntry);
        // evaluateBatch() may queue the batch or start its timer. It returns false only at the
        // flush-on-demand limit, so the result is inverted into "full".
        bBatchIsFull = !evaluateBatch();
      }
    }

    return bBatchIsFull;
  }

  /**
   * Queues the current batch if it has entries. If another caller is already queuing it, this
   * waits for that to finish instead. It returns a count only in flush-on-demand mode; otherwise
   * it returns 0 without waiting for the write.
   */
  public int flush() throws Exception {
    int iOperationCount = 0;

    // Queue the batch under the lock; the background thread
    // pulls it from the queue and flushes it.

    synchronized(m_oBatchProcessorLock) {

      // Check for an exception.
      checkForException();

      // If the current batch is being queued, wait for it to complete and return.

      if(getBatch() == null) {
        // A null batch means another thread is inside this method waiting for queue space, with
        // the lock released by wait(); this caller waits until that thread installs the new batch.
        while(getBatch() == null) {
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Blocked: Queue in progress. QUEUE[" + m_oBatches.size() + "]");
          }
          try { m_oBatchProcessorLock.wait(); } catch(InterruptedException e) {}
        }
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "Unblocked: Queue completed. QUEUE[" + m_oBatches.size() + "]");
        }
      } else if(getBatch().getSize() > 0) {

        // Queue the batch, first waiting for the pending batch
        // count to diminish if it is at the limit.

        Batch<T> oBatch = getBatch();
        // Nulling the batch before the possible wait stops other threads from adding to a batch
        // that is about to be queued; they block in spaceAvailable() or here.
        m_oBatch = null;

        // With a limit of 10 and 10 batches queued, this waits until run() removes one; run()
        // notifies exactly when the size drops to 9 or to 0.
        if(m_oBatches.size() >= getPendingCallsLimit()) {
          while(m_oBatches.size() >= getPendingCallsLimit()) {
            if(getLogger().isLoggable(Level.FINER)) {
              getLogger().log(Level.FINER, Log.tid() + this + "Blocked: Pending batch count exceeds maximum " + getPendingCallsLimit() + ". BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "]");
            }
            try { m_oBatchProcessorLock.wait(); } catch(InterruptedException e) {}
          }
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Unblocked: Pending batch count no longer exceeds maximum " + getPendingCallsLimit() + ". BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "]");
          }
        }
        // The batch goes on the tail of the queue, and a fresh batch from newBatch() then replaces
        // the null for later callers.
        m_oBatches.add(oBatch);
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "Queued. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "]");
        }
        // The executor is only started when the queue goes from empty to one; while batches
        // remain, run() submits itself again after each one, so a second submission is never
        // needed.
        if(m_oBatches.size() == 1) {
          getExecutorService().execute(this);
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Flush task scheduled. QUEUE[" + m_oBatches.size() + "]");
          }
        }

        // Since we have a batch to queue, create a new one
        // for subsequent callers.

        m_oBatch = newBatch();
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "New batch created. BATCH[" + getBatch().getSerialNumber() + "] SIZE[" + getBatch().getSize() + "] QUEUE[" + m_oBatches.size() + "]");
        }

      }

      // If flushing on demand, wait for the queue
      // to empty.

      if(isFlushOnDemand()) {
        // waitForFlush() does not call flush() in this mode, so the two methods do not recurse
        // into each other.
        iOperationCount = waitForFlush();
      }

    }

    return iOperationCount;
  }

  /**
   * Blocks until there is no batch being queued, the current batch is empty and the queue is
   * drained. Then it rethrows any saved failure and returns the operations counted since the last
   * call.
   */
  public int waitForFlush() throws Exception {
    int iOperationCount = 0;

    synchronized(m_oBatchProcessorLock) {

      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + this + "waitForFlush(): Entered.");
      }

      // If we aren't already flushing, queue our pending batch.

      if(!isFlushOnDemand()) {
        // In flush-on-demand mode the caller has already queued the batch through flush(), which
        // is why the call is skipped there.
        flush();
      }

      // Block until the queue empties.

      while(getBatch() == null || getBatch().getSize() > 0 || m_oBatches.size() > 0) {
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "waitForFlush(): Blocked.");
        }
        // The loop checks all three conditions again after each wake, because notifyAll() also
        // wakes threads waiting for other reasons.
        try { m_oBatchProcessorLock.wait(); } catch(InterruptedException e) {}
      }

      // Check for an exception.

      checkForException();

      // Take the current count of operations and reset it.

      iOperationCount = m_iOperationCount;
      // Taken after checkForException(), so when an exception is thrown the count is kept and
      // reported by the next successful call.
      m_iOperationCount = 0;

      // Wrap-up by indicating how long the operations took.

      if(getLogger().isLoggable(Level.FINER)) {
        // The total time is only read and cleared inside the FINER branch, so with finer logging
        // off it keeps adding up across calls.
        long lOperationTime = m_lOperationTime;
        m_lOperationTime = 0;
        getLogger().log(Level.FINER, Log.tid() + this + "waitForFlush(): Exited. TOTAL OPERATIONS[" + iOperationCount + "] TOTAL TIME[" + lOperationTime + "] TIME PER OPERATION[" + (iOperationCount == 0 ? 0 : lOperationTime / iOperationCount) + "]");
      }
    }

    return iOperationCount;
  }

  // Wait for the queue to been fully drained, release the
  // suspension, and reset any retry intervals.

  public void reset() throws Exception {
    // Sets the exception suspension before queuing, so run() skips writing and removes the current
    // and queued batches as discarded; a write already in progress still finishes. Once the queue
    // is empty, the retry state and counters are cleared and both suspensions are lifted.
    synchronized(m_oBatchProcessorLock) {

      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + this + "reset(): Entered.");
      }

      // Set to suspended so that pending operations pause.
      // Any in-progress operations will complete.
      // Clear any exception.
      // Queue the current batch.

      m_bSuspendedByException = true;
      // Cleared before flush(), because flush() starts with checkForException() and would
      // otherwise throw the saved failure right away.
      m_oException = null;
      // If the queue is at the pending limit, this can block until run() discards enough batches
      // to make room.
      flush();

      // Wait until the batches are all flushed out.
      while(getBatch() == null || getBatch().getSize() > 0 || m_oBatches.size() > 0) {
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "reseth(): Blocked.");
        }
        try { m_oBatchProcessorLock.wait(); } catch(InterruptedException e) {}
      }

      // Clear retry intervals, counts, and operation time.

      m_lCurrentRetryInterval = 0;
      // Clearing the retry state here means the next failure starts again at the base interval
      // with a count of 1.
      m_iCountRetries = 0;
      m_iOperationCount = 0;
      m_lOperationTime = 0;

      // Release the suspensions so that pending operations can resume.

      m_bSuspendedByException = false;
      m_bSuspendedByDisconnect = false;

      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + this + "reset(): Exited.");
      }

    }
  }

  /**
   * Gives values such as "3:0", "3:1" for processor 3; the atomic counter makes each value unique
   * even without the lock.
   */
  public String getBatchSerialNumber()
  {
    return getSerialNumber() + ":" + Long.toString(m_oBatchSerialNumbers.getAndAdd(1L));
  }

  /**
   * Called under the lock before each add. It returns true or throws, and it may block until the
   * batch is replaced, or queue a batch at the upper limit and wait for queue space.
   */
  protected boolean spaceAvailable() throws Exception {
    boolean bSpaceAvailable = true;

    // Wait for a current batch being queued to complete.

    if(getBatch() == null) {
      // In non-blocking mode, an add while another thread is queuing the batch fails at once
      // instead of waiting.
      if(!isBlockOnBatchFull()) {
        throw new BatchIsFullException("ADC.BatchIsFull.BlockOnBatchFull", new Serializable[0]);
      }
      while(getBatch() == null) {
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "Blocked: Queue in progress. QUEUE[" + m_oBatches.size() + "]");
        }
        try { m_oBatchProcessorLock.wait(); } catch(InterruptedException e) {}
      }
      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + this + "Unblocked: Queue completed. QUEUE[" + m_oBatches.size() + "]");
      }
    }

    // Check for space in the batch.

    if(isFlushOnDemand()) {

      // Check for space available in the batch
      // to fulfill the flush on demand limit.
      if(getBatch().getSize() >= getRowsPerFlushOnDemand()) {
        // Reached only if the caller keeps adding after batch() has reported the batch full, so no
        // entry is lost silently.
        throw new BatchIsFullException("ADC.BatchIsFull.FlushOnDemand", new Serializable[0]);
      }

    } else {

      // Check for space available in the batch
      // to fulfill the batch upper limit.
      if(getBatch().getSize() >= getRowsPerBatchUpperLimit()) {
        // With blocking off, this throws only when queuing would have to wait; if the queue has
        // room, the full batch is just queued below.
        if(!isBlockOnBatchFull() && m_oBatches.size() >= getPendingCallsLimit()) {
          throw new BatchIsFullException("ADC.BatchIsFull.BlockOnBatchFull", new Serializable[0]);
        }
        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "Queueing batch. Upper limit " + getRowsPerBatchUpperLimit() + " reached. BATCH[" + getBatch().getSerialNumber() + "] SIZE[" + getBatch().getSize() + "] QUEUE[" + m_oBatches.size() + "]");
        }
        // After this, getBatch() is a new empty batch, so the entry being added starts the next
        // batch.
        flush();
      }

    }

    return bSpaceAvailable;
  }

  /**
   * Decides after each add whether the batch is queued now or left for the timer. It returns false
   * only when flush-on-demand has reached its limit.
   */
  protected boolean evaluateBatch() throws Exception {
    boolean bSpaceAvailable = true;

    // Stay in sync mode at the limit for a flush-on-demand.

    if(isFlushOnDemand()) {

      // A commit will queue and wait.
      if(getBatch().getSize() >= getRowsPerFlushOnDemand()) {
        // No queuing happens here; the caller is expected to call flush(), which in this mode also
        // waits for the write.
        bSpaceAvailable = false;
      }

    } else {

      // If the lower limit is breached, queue the batch.
      // If exceeding the pending batch limit, let the timer
      // task scheduled below be responsible.

      if(getBatch() != null &&
         getBatch().getSize() >= getRowsPerBatchLowerLimit() &&
         m_oBatches.size() < getPendingCallsLimit()) {

        if(getLogger().isLoggable(Level.FINER)) {
          getLogger().log(Level.FINER, Log.tid() + this + "Queueing batch. Lower limit " + getRowsPerBatchLowerLimit() + " reached. BATCH[" + getBatch().getSerialNumber() + "] SIZE[" + getBatch().getSize() + "] QUEUE[" + m_oBatches.size() + "]");
        }
        // The queue was checked to be below the pending limit, so this flush queues without
        // blocking.
        flush();

      } else {

        // Otherwise, schedule a timer-task to flush this batch on
        // the configured interval.  The timer-task is only scheduled if it hasn't
        // already been and the queue is empty.

        scheduleQueueTimerTask();

      }
    }

    return bSpaceAvailable;
  }
  private ScheduledExecutorService getExecutorService() throws Exception {
    if(m_oExecutorService == null) {
      // Single-threaded, so only one flush or retry runs at a time and batches are written in
      // queue order.
      m_oExecutorService = Executors.newSingleThreadScheduledExecutor(new BatchProcessorThreadFactory());
      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + this + "Executor successfully created.");
      }
    }
    return m_oExecutorService;
  }
  /**
   * Starts a timer only when none is pending, the current batch has entries, and the queue is
   * empty. A non-empty queue leaves the job to run(), which calls this again once the queue
   * drains.
   */
  private void scheduleQueueTimerTask() throws Exception {

    // Schedule a flush of the current batch if
    // no task has already been scheduled and
    // the queue is empty, and the current batch
    // hasn't "timed-out".

    if(m_oQueueTimerTask == null &&
       getBatch() != null &&
       getBatch().getSize() > 0 &&
       m_oBatches.size() == 0) {

      // Get current time and determination if the timeout has expired.
      Date oStartDate = getBatch().getFirstEntryTime();
      // A batch with no recorded first-entry time gets no timer and waits for a size limit or an
      // explicit flush.
      if(oStartDate != null) {
        Date oEndDate = new Date();
        long lElapsed = oEndDate.getTime() - oStartDate.getTime();
        // With a 5000 ms timeout and a first entry 1200 ms old, the timer is set for 3800 ms. At
        // 5000 ms or more, the batch is queued right away.
        if(lElapsed >= getBatchTimeout()) {
          // Timeout has expired, queue the batch.
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Queueing batch. BATCH[" + getBatch().getSerialNumber() + "] TIMEOUT[" + getBatchTimeout() + "] ELAPSED[" + lElapsed + "] SIZE[" + getBatch().getSize() + "] QUEUE[" + m_oBatches.size() + "]");
          }
          flush();
        } else {

          // Schedule a timer task to queue the batch on expiration.
          QueueTimerTask oQueueTimerTask = new QueueTimerTask();
          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Timer task scheduled. TASK[" + oQueueTimerTask.toString() + "] BATCH[" + getBatch().getSerialNumber() + "] TIMEOUT[" + (getBatchTimeout() - lElapsed) + "] SIZE[" + getBatch().getSize() + "] QUEUE[" + m_oBatches.size() + "]");
          }
          s_FlushTimer.schedule(oQueueTimerTask, getBatchTimeout() - lElapsed);
          // Recorded only after scheduling succeeded; QueueTimerTask.run() clears it before
          // checking again.
          m_oQueueTimerTask = oQueueTimerTask;

        }
      }
    }

  }
  /**
   * Besides reporting the state, this throws and clears any saved flush failure first.
   */
  protected boolean isSuspended() throws Exception {

    // Check for exception and return status.

    checkForException();
    return m_bSuspendedByDisconnect || m_bSuspendedByException;

  }

  /**
   * The saved exception is cleared before it is thrown, so each failure reaches exactly one
   * caller.
   */
  private void checkForException() throws Exception {

    // If there is an exception, save a ref to it, reset the exception,
    // and throw the collected exception.

    if(m_oException != null) {
      Exception oException = m_oException;
      m_oException = null;
      throw oException;
    }

  }
  /**
   * Executor task: writes the head batch without holding the lock, so callers can keep batching
   * during a slow write. Under the lock it then decides between retrying, suspending or removing
   * the batch, and either submits itself again for the next batch or restarts the timer.
   */
  public void run()
  {
    Batch<T> oBatch = null;
    boolean bFlushed = false;
    boolean bRetry = false;
    long lOperationTime = 0;
    Exception oException = null;
    try {

      // Get a reference to the first batch in the queue.
      // The flush itself runs outside the lock.

      synchronized(m_oBatchProcessorLock) {
        // The batch is only read here, not removed, so waitForFlush() still sees a non-empty queue
        // while the write runs.
        if(m_oBatches.size() > 0) {
          oBatch = m_oBatches.get(0);
        }
      }

      if(oBatch != null) {
        if(getLogger().isLoggable(Level.FINEST)) {
          getLogger().log(Level.FINEST, Log.tid() + this + "Attempting flush. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "]");
        }

        // Attempt to flush the batch.

        if(!m_bSuspendedByDisconnect && !m_bSuspendedByException) {

          // Timing is only measured when FINER is enabled, to avoid extra clock calls otherwise.
          if(getLogger().isLoggable(Level.FINER)) {
            lOperationTime = System.currentTimeMillis();
            try {
              m_iOperationCount += oBatch.flush();
              bFlushed = true;
            } catch(Exception oCaughtException) {
              oException = oCaughtException;
            }
            lOperationTime = System.currentTimeMillis() - lOperationTime;
            m_lOperationTime += lOperationTime;
          } else {
            try {
              m_iOperationCount += oBatch.flush();
              bFlushed = true;
            } catch(Exception oCaughtException) {
              oException = oCaughtException;
            }
          }

        }

        // Based on the exception configuration, and the exception,
        // check for retry.

        synchronized(m_oBatchProcessorLock) {

          if(oException != null) {

            // Check if we should retry the flush.

            bRetry = isRetryable(oException);
            // A retryable failure is never saved for callers; only a non-retryable one suspends
            // processing, and only when suspend-on-exception is set.
            if(!bRetry && isSuspendOnException()) {
              m_bSuspendedByException = true;
              m_oException = oException;
            }

            // Log exception
            if(getLogger().isLoggable(Level.FINEST)) {
              getLogger().log(Level.FINEST, Log.tid() + this + "Exception during flush. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "] RETRY[" + bRetry + "] TIME[" + lOperationTime + "]" + Log.formatException(oException));
            } else {
              if(getLogger().isLoggable(Level.FINER)) {
                getLogger().log(Level.FINER, Log.tid() + this + "Exception during flush. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "] RETRY[" + bRetry + "]] TIME[" + lOperationTime);
              }
            }

            // Log that batching has been suspended.
            if(m_bSuspendedByException && getLogger().isLoggable(Level.WARNING)) {
              getLogger().log(Level.WARNING, Log.tid() + this + "Batching suspended due to exception encountered.");
            }

          }

          // Keep the batch at the head of the queue for retry,
          // or remove it if abandoning the batch.

          if(bRetry) {

            // With suspend-on-disconnect, a retryable failure does not reschedule: it suspends
            // processing and drops through to remove the batch.
            if(isSuspendOnDisconnect()) {

              // Suspend batching.

              m_bSuspendedByDisconnect = true;
              if(getLogger().isLoggable(Level.WARNING)) {
                getLogger().log(Level.WARNING, Log.tid() + this + "Batching suspended due to loss of connection.");
              }

            } else if(getMaximumRetries() > 0) {

              // Count this retry of the batch.

              m_iCountRetries++;
              // The retry counter is shared by the whole queue and only cleared when a batch
              // leaves the queue or on reset(), so it counts attempts at the current head only.
              if(m_iCountRetries <= getMaximumRetries()) {

                // Increase the interval if an increase is
                // to be applied.  Otherwise, reset from
                // whatever was there.

                if(getMaxRetryInterval() != 0L) {
                  // Doubles the delay each time: with defaults 30 s, 60 s, 120 s up to 1920 s,
                  // then 3840 s is capped to 3600 s.
                  if(m_lCurrentRetryInterval == 0L) {
                    m_lCurrentRetryInterval = getRetryInterval();
                  } else {
                    // Increase the interval.
                    m_lCurrentRetryInterval += m_lCurrentRetryInterval;
                  }
                  // Enforce max interval
                  if(m_lCurrentRetryInterval > getMaxRetryInterval()) {
                    m_lCurrentRetryInterval = getMaxRetryInterval();
                  }
                } else {
                  // Retry at the same configured interval.
                  m_lCurrentRetryInterval = getRetryInterval();
                }

                // Schedule a task to retry the batch after the current interval.

                if(getLogger().isLoggable(Level.FINER)) {
                  getLogger().log(Level.FINER, Log.tid() + this + "Will retry flush attempt. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "] RETRY[" + m_iCountRetries + "] INTERVAL[" + m_lCurrentRetryInterval + "]");
                }
                // The batch stays at the head and nothing else is submitted, so all later batches
                // wait behind this retry.
                getExecutorService().schedule(this, m_lCurrentRetryInterval, TimeUnit.MILLISECONDS);

                // Returns without notifying, so waiters stay blocked for the whole retry period.
                return;

              }
            }

          }

          // If we're here, we're either successful, not retrying,
          // or the current counts, exceeds the allowed retry attempts.
          // Reset counters and remove batch from queue.

          oBatch = m_oBatches.remove(0);
          // Reached on success, after a failure that will not be retried, while suspended, or once
          // the retries are used up; every path except an actual retry removes the head.
          m_lCurrentRetryInterval = 0;
          m_iCountRetries = 0;

          // Log the queue state.

          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + this + "Batch " + (bFlushed ? "flushed." : "discarded.") + " BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "] TIME[" + lOperationTime + "]");
          }

          // If there is no more work, or there is room to accept more work, notify any waiters.

          if(m_oBatches.size() == 0 || m_oBatches.size() == getPendingCallsLimit() - 1) {
            // Notifies only when the queue becomes empty or just drops below the pending limit,
            // the two points at which waiters can proceed.
            m_oBatchProcessorLock.notifyAll();
          }

          // If there are more entries in the queue,
          // re-schedule the task.

          if(m_oBatches.size() > 0) {
            // Submitted again, not looped, so a retry scheduled on the same executor cannot run at
            // the same time.
            getExecutorService().execute(this);
            if(getLogger().isLoggable(Level.FINER)) {
              getLogger().log(Level.FINER, Log.tid() + this + "Flush task scheduled. QUEUE[" + m_oBatches.size() + "]");
            }

          } else {
            // Schedule a timer task for the current batch.
            scheduleQueueTimerTask();

          }

        }
      }
    } catch(Throwable oThrowable) {
      // Anything thrown here is logged and not rethrown, so the executor thread survives. No new
      // task is submitted from this path.
      if(getLogger().isLoggable(Level.SEVERE)) {
        if(oBatch != null) {
          if(getLogger().isLoggable(Level.SEVERE)) {
            getLogger().log(Level.SEVERE, Log.tid() + this + "Unhandled exception during flush. BATCH[" + oBatch.getSerialNumber() + "] SIZE[" + oBatch.getSize() + "] QUEUE[" + m_oBatches.size() + "]" + Log.formatException(oThrowable));
          }
        } else {
          if(getLogger().isLoggable(Level.SEVERE)) {
            getLogger().log(Level.SEVERE, Log.tid() + this + "Unhandled exception during flush. " + Log.formatException(oThrowable));
          }
        }
      }
    }

  }

  /**
   * Walks the whole cause chain, so a connection failure wrapped in other exceptions still counts
   * as retryable.
   */
  protected boolean isRetryable(Exception in_oException) {

    // If there is a connection exception anywhere in the cause chain, retry the request.

    for(Throwable oCause = in_oException; oCause != null; oCause = oCause.getCause()) {

      // These types cover lost sockets, RMI objects that are gone or a server shutting down, dead
      // or disabled JDBC pool connections, and failed JNDI lookups.
      if(oCause instanceof ConnectException ||
         oCause instanceof java.rmi.ConnectException ||
         oCause instanceof NoSuchObjectException ||
         oCause instanceof ServerShuttingDownException ||
         oCause instanceof ConnectionDeadSQLException ||
         oCause instanceof PoolDisabledSQLException ||
         oCause instanceof NameNotFoundException) {
        return true;
      } else {
        // Check for whether the exception is SQLERRORCODE 01013
        // "User requested cancel of current operation".
        if (oCause instanceof SQLException) {
          SQLException oSQLException = (SQLException)oCause;
          if (getLogger().isLoggable(Level.FINE)) {
            getLogger().log(Level.FINE, "SQLERRORCODE " + oSQLException.getErrorCode());
          }
          // Any SQLException in the chain with vendor error code 1013 is treated as retryable, as
          // the comment above describes.
          if (oSQLException.getErrorCode() == 1013) {
            return true;
          }
        }
      }

    }

    return false;
  }

  /**
   * Logs the settings at most once per processor; batch() calls it with FINE on its first use.
   */
  public void logConfiguration(Level in_oLogLevel) {

    if(!configurationLogged()) {

      // The flag is set before the level check, so if the level is not enabled the configuration
      // is never logged later either.
      m_bConfigurationLogged = true;

      if(getLogger().isLoggable(in_oLogLevel)) {
        StringBuilder oStringBuilder = new StringBuilder(512);
        oStringBuilder.append(Log.tid()).append(this);
        oStringBuilder.append("Configuration: ");
        oStringBuilder.append("Batching_Limit_PendingCalls[").append(getPendingCallsLimit());
        oStringBuilder.append("] Batching_Limit_Lower[").append(getRowsPerBatchLowerLimit());
        oStringBuilder.append("] Batching_Limit_Upper[").append(getRowsPerBatchUpperLimit());
        oStringBuilder.append("] Batching_Timeout[").append(getBatchTimeout());
        oStringBuilder.append("] Batching_RetryInterval[").append(getRetryInterval());
        oStringBuilder.append("] Batching_MaxRetryInterval[").append(getMaxRetryInterval());
        oStringBuilder.append("] Batching_MaximumRetries[").append(getMaximumRetries());
        oStringBuilder.append("] Batching_SuspendOnDisconnect[").append(isSuspendOnDisconnect());
        oStringBuilder.append("] Batching_SuspendOnException[").append(isSuspendOnException());
        oStringBuilder.append("] Batching_BlockOnBatchFull[").append(isBlockOnBatchFull());
        oStringBuilder.append("] Batching_FlushOnDemand[").append(isFlushOnDemand());
        oStringBuilder.append("] Batching_FlushOnDemand_Limit[").append(getRowsPerFlushOnDemand());
        oStringBuilder.append("] Batching_ThreadPriority[").append(getThreadPriority());
        oStringBuilder.append("]");
        getLogger().log(in_oLogLevel, oStringBuilder.toString());
      }
    }

  }
  /**
   * Writes the thread's context loader followed by each parent, for example "<child-parent-root>",
   * on one log line.
   */
  private void displayClassloaderTree(Level oLevel, Thread oThread)
  {
    StringBuilder oStringBuilder = new StringBuilder(512);
    ClassLoader oCurrent = oThread.getContextClassLoader();
    oStringBuilder.append("ClassLoader Tree for Thread ");
    oStringBuilder.append(oThread.getId()).append("(").append(oThread.getName()).append(")");
    if(oCurrent == null) {
      oStringBuilder.append("<null>");
    } else {
      oStringBuilder.append("<" + oCurrent.toString());
      oCurrent = oCurrent.getParent();
      while(oCurrent != null) {
        oStringBuilder.append("-" + oCurrent.toString());
        oCurrent = oCurrent.getParent();
      }
      oStringBuilder.append(">");
    }
    getLogger().log(oLevel, Log.tid() + this + oStringBuilder.toString());
  }

  /**
   * Fires on the shared timer thread once the batch timeout has passed, and queues the batch if
   * the queue is still empty by then.
   */
  class QueueTimerTask extends TimerTask {

    public void run() {
      try {
        synchronized (m_oBatchProcessorLock) {

          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + BatchProcessor.this + "Timer task entered. TASK[" + toString() + "]");
          }

          // Cleared before checking again, because scheduleQueueTimerTask() schedules nothing
          // while this field is set.
          m_oQueueTimerTask = null;
          // By now the timeout has passed, so this normally queues the batch. If the batch was
          // queued or replaced meanwhile, the check may start a timer for the new batch instead,
          // or do nothing if the queue is busy.
          scheduleQueueTimerTask();

          if(getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, Log.tid() + BatchProcessor.this + "Timer task exited. TASK[" + toString() + "]");
          }

        }

      } catch(Exception e) {
        if(getLogger().isLoggable(Level.SEVERE)) {
          getLogger().log(Level.SEVERE, Log.tid() + BatchProcessor.this + Log.getExceptionLogMessage(e, "QueueTimerTask.run", null));
        }
      }

    }

  }
  /**
   * Builds the single executor thread, naming it after the processor serial so log lines and
   * thread dumps can be matched to a processor.
   */
  class BatchProcessorThreadFactory implements ThreadFactory {

    public Thread newThread(Runnable in_oRunnable) {

      String strThreadName = "BatchProcessorThread(" + BatchProcessor.this.getSerialNumber() + ")";
      Thread oThread = new Thread(in_oRunnable, strThreadName);

      // The thread gets the adapter class loader as its context loader, so class lookups made
      // during a flush resolve as they would in the adapter.
      if(BatchProcessor.this.m_oClassLoader != null) {
        oThread.setContextClassLoader(BatchProcessor.this.m_oClassLoader);
        if(getLogger().isLoggable(Level.FINER)) {
          displayClassloaderTree(Level.FINER, oThread);
        }
      }
      // Reads the priority once, when the thread is created; setThreadPriority() afterwards does
      // not change this thread.
      oThread.setPriority(getThreadPriority());

      if(getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + BatchProcessor.this + "Executor thread created. NAME[" + oThread.getName() + "] ID[" + oThread.getId() + "] PRIORITY[" + oThread.getPriority() + "]");
      }

      return oThread;
    }

  }

}
