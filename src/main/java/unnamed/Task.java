/*
 * Lets callers pass around deferred work that always yields a result object.
 */
package unnamed;

/**
 * A piece of work that takes no argument and gives a value (Unit.INSTANCE when it has none).
 */
public interface Task {
    Object execute();
}
