package weblogic.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for the application server's "connection pool disabled" JDBC error. The adapter only
 * tests for it with instanceof when deciding whether a failed flush is retried.
 */
public class PoolDisabledSQLException extends SQLException {
    private static final long serialVersionUID = 1L;
}
