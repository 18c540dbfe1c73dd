package oracle.beam.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Pieces of log lines shared by the batching classes.
 */
public class Log {

    /**
     * The current thread's id as a line prefix, e.g. "TID[12] ".
     */
    public static String tid() {
        return "TID[" + Thread.currentThread().getId() + "] ";
    }

    /**
     * The exception and its stack trace, e.g. " EXCEPTION[java.io.IOException: gone\n\tat ...]".
     */
    public static String formatException(Throwable oThrowable) {
        StringWriter oWriter = new StringWriter();
        oThrowable.printStackTrace(new PrintWriter(oWriter));
        return " EXCEPTION[" + oWriter.toString().trim() + "]";
    }

    /**
     * Names where the exception was caught, adds the detail when there is one, then the exception.
     */
    public static String getExceptionLogMessage(Exception oException, String strWhere, String strDetail) {
        return "Exception in " + strWhere + (strDetail == null ? "" : " (" + strDetail + ")") + ":"
               + formatException(oException);
    }
}
