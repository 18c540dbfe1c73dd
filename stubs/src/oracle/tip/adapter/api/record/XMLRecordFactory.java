package oracle.tip.adapter.api.record;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Stand-in for the host integration engine's record factory, which the engine hands to the
 * adapter's connection factory. It makes XML records that carry their payload in memory; mapped
 * and indexed records are not offered.
 */
public class XMLRecordFactory implements RecordFactory {

    public RecordElement createPayloadRecordElement() {
        return new RecordElement();
    }

    public XMLRecord createXMLRecord(String strRecordName) {
        return new XMLRecord(strRecordName);
    }

    @Override
    public MappedRecord createMappedRecord(String strRecordName) throws ResourceException {
        throw new NotSupportedException("Mapped records are not supported.");
    }

    @Override
    public IndexedRecord createIndexedRecord(String strRecordName) throws ResourceException {
        throw new NotSupportedException("Indexed records are not supported.");
    }
}
