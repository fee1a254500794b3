/*
 * Runnable posted for a session, with mode choosing the job; session must be set before run. Mode
 * 0 sends signal 9 to the process, then to its group, unless the process was already reaped. Every
 * other mode clears its pending flag and forwards to the current channel, if there is one.
 */
package unnamed;

import it.ixtaria.rassh.Pty;

/**
 * Main-thread callbacks of a session. Mode 0 runs two seconds after terminate and kills what the
 * hangup left running; mode 2 reports new output and mode 3 a new title to the attached screen.
 */
public final class SessionCallback implements Runnable {
    public final byte mode;
    public SshSession session;

    public SessionCallback(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ProcessInfo process = session.processInfo;
                // reaped is checked under the ProcessInfo's monitor. Once a process is reaped its
                // pid may name another process, so no signal is sent then.
                synchronized (process) {
                    if (!process.reaped) {
                        if (session.alive) {
                            Pty.sendSignal(process.pid, 9);
                        }
                        // Something in the group still holds the pty open
                        if (session.outputEnded.getCount() > 0L) {
                            // Signals the whole group led by pid, which reaches children that
                            // outlived the leader.
                            Pty.signalGroup(process.pid, 9);
                        }
                    }
                }
                break;
            }
            case 2: {
                // Cleared first, so output arriving during the callback posts another one
                session.screenUpdatePending.set(false);
                // channel is read once into a local, so a detach between the null check and the
                // call cannot produce a null call.
                SessionListener channel = session.channel;
                if (channel != null) {
                    channel.onScreenUpdated();
                }
                break;
            }
            default: {
                // Every mode other than 0 and 2 takes this title path.
                session.titleUpdatePending.set(false);
                SessionListener channel = session.channel;
                if (channel != null) {
                    channel.refreshTitle();
                }
                break;
            }
        }
    }
}
