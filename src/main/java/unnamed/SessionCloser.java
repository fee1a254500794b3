/*
 * Sets ptyClosed before closing ptyFd, so code on the same executor that checks the flag never
 * uses the closed descriptor.
 */
package unnamed;

import java.io.IOException;

/**
 * Runs on the session's executor once the pty reports end of output: marks the pty closed and
 * closes it, so that later writes and resizes on the same thread skip it.
 */
public final class SessionCloser implements Runnable {
    public final byte mode;
    public SshSession session;

    public SessionCloser(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        session.ptyClosed = true;
        try {
            // A failing close is ignored; the flag is already set either way.
            session.ptyFd.close();
        } catch (IOException ignored) {
        }
    }
}
