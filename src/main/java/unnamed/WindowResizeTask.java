package unnamed;

import it.ixtaria.rassh.Pty;

import java.io.IOException;

public final class WindowResizeTask implements Runnable {
    public int columns;
    public SshSession session;
    public int rows;

    @Override
    public final void run() {
        try {
            // Pty may throw IOException without declaring it.
            if (false) {
                throw (IOException) null;
            }
            // A closed pty is not resized.
            if (!session.ptyClosed) {
                Pty.setWindowSize(session.ptyFd.getFd(), columns, rows);
            }
        } catch (IOException ignored) {
        }
    }
}
