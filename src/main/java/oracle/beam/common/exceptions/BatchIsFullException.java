package oracle.beam.common.exceptions;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Thrown when a batch can take no more entries and the caller is not to wait. The message is the
 * message key, followed by its arguments when there are any.
 */
public class BatchIsFullException extends Exception {
    private static final long serialVersionUID = 1L;

    public BatchIsFullException(String strKey, Serializable[] oArgs) {
        super(oArgs.length == 0 ? strKey : strKey + Arrays.toString(oArgs));
    }
}
