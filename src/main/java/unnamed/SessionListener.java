/*
 * Only onSessionUpdated must be implemented: screen updates fall back to it, and title changes are
 * ignored by default.
 */
package unnamed;

/** The screen a session currently reports to (SshSession.channel). */
public interface SessionListener {
    /** The session's process has exited. */
    void onSessionUpdated();

    /** New output is on the emulator's screen. */
    default void onScreenUpdated() {
        onSessionUpdated();
    }

    /** The program set a new title (session.title). */
    default void refreshTitle() {
    }
}
