/*
 * A mutable pid holder; reaped records that the process has already been waited for.
 */
package unnamed;

/**
 * A session's child process. It is also the lock under which the pid is signalled or reaped, so a
 * reaped pid is never signalled.
 */
public final class ProcessInfo {
    public int pid;
    public boolean reaped;
}
