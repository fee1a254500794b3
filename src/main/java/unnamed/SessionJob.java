/*
 * A single cancel hook for stopping work that belongs to a session.
 */
package unnamed;

/** Work tied to a session that can be stopped (SshSession.job, read by UriCopyRequest kind 4). */
public interface SessionJob {
    void cancel();
}
