package oracle.tip.adapter.api.log;

/**
 * Stand-in for the host integration engine's log manager. The adapter only accepts it as a
 * parameter type and never calls it.
 */
public interface LogManager {
}
