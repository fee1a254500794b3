/*
 * A mutable record in which pid and startTime together identify one process.
 */
package unnamed;

/**
 * A process found by the stray-process check. The start time tells it from a later process that
 * reuses the pid.
 */
public final class ProcessId {
    public int pid;
    public long startTime;
    public String name;
}
