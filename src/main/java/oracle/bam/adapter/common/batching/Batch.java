package oracle.bam.adapter.common.batching;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

import oracle.beam.common.logging.Log;

/**
 * Batch object instance used in combination with Batch Processor to perform batching & flushing.
 * This is a base class and is expected that batching implementations derive from this base class and implement
 * the protected flush() method to perform a specific batching action.
 *
 * For internal use only.
 */
public abstract class Batch<T>
{
    /**
     * Batch Processor that controls the physical batching process.
     */
    private BatchProcessor<T> m_oBatchProcessor = null;

    /**
     * Current accumulation in a batch.
     */
    private ArrayList<T> m_oBatch = null;

    /**
     * Timestamp of the first entry in the batch (or NULL if batch is empty).
     */
    private Date m_oFirstEntryTime = null;

    /**
     * Optimization to prevent having to constantly get the serial number, needed for each log line.
     * Use of this field assumes a serial number will be assigned immediately and will remain constant.
     */
    private String m_strSerialNumber = null;

    /**
     * Subclasses put the actual write of the accumulated entries here; this class only gathers
     * them.
     */
    protected abstract int flush() throws Exception;

    protected T getEntry( int in_iIndex )
    {
        // Throws IndexOutOfBoundsException when the index is outside 0 to getSize()-1.
        return( m_oBatch.get( in_iIndex ) );
    }

    protected T getLastEntry( )
    {
        // Returns null for an empty batch instead of throwing.
        return( m_oBatch.isEmpty() ? null : m_oBatch.get(m_oBatch.size()-1) );
    }

    protected int getSize( )
    {
        return( m_oBatch.size() );
    }

    protected Date getFirstEntryTime( )
    {
        return( m_oFirstEntryTime );
    }

    protected String getSerialNumber( )
    {
        return( m_strSerialNumber );
    }

    protected Batch( BatchProcessor<T> in_oBatchProcessor )
    {
        m_oBatchProcessor = in_oBatchProcessor;
        // The serial number is read once, here, so a later change in the processor is not seen in
        // log lines. The processor must not be null.
        m_strSerialNumber = m_oBatchProcessor.getBatchSerialNumber();
        m_oBatch = new ArrayList<T>();
    }

    protected void batch( T in_oBatchEntry )
    {
        addEntry(in_oBatchEntry);
        // The entry is added before logging, so the logged SIZE already counts it.
        if (m_oBatchProcessor.getLogger().isLoggable(Level.FINEST))
        {
            m_oBatchProcessor.getLogger().log(Level.FINEST,Log.tid() + m_oBatchProcessor + " BATCHING: BATCH[" + getSerialNumber() + "] SIZE[" + getSize() + "] ENTRY[" + in_oBatchEntry.toString() + "]" );
        }
    }

    /**
     * Add entry to batch.
     * @param in_oBatchEntry Entry to be added.
     */
    protected void addEntry( T in_oBatchEntry )
    {
        // The time is taken only when the list is empty, so it marks the oldest entry; this class
        // never resets it.
        if ( m_oBatch.size() == 0 )
            m_oFirstEntryTime = new Date();
        m_oBatch.add( in_oBatchEntry );
    }

    /**
     * Copies the batch entries into an array; returns null if the batch is empty.
     */
    protected T[] toArray( T[] in_oTarget )
    {
        T[] oResult = null;
        // An empty batch gives null, not an empty array. Otherwise the target is filled if it is
        // large enough, or a new array is returned.
        if ( m_oBatch.size() > 0 )
            oResult = m_oBatch.toArray( in_oTarget );
        return( oResult );
    }

}
