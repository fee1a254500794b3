/*
 * Does three jobs, chosen by kind, all through service, which must be set first. describe formats
 * a session's exit status. transform refreshes the service's state when a session exits. execute
 * removes every identity from the ssh agent by running ssh-add -D against the agent socket in the
 * runtime directory.
 */
package unnamed;

import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Work the service does for its sessions. Kind 0 is a session's status formatter (describe),
 * kind 1 its exit listener (transform), kind 2 clears the ssh agent's identities (execute).
 */
public final class ServiceTask implements Task, Transformer {
    public final byte kind;
    public SessionService service;

    public ServiceTask(byte kind) {
        this.kind = kind;
    }

    /** The exit line: status is an exit code, 256 + a signal number, or -1 when unknown. */
    public final String describe(int status) {
        // Example: 265 reports signal 9, 0 reports a normal exit, and -1 goes through
        // session_exited.
        if (status >= 256) {
            return service.getString(R.string.session_killed, status - 256);
        }
        return service.getString(R.string.session_exited, status);
    }

    @Override
    public final Object transform(Object session) {
        // The session's process has exited: the notification and every screen catch up
        service.updateState();
        return Unit.INSTANCE;
    }

    @Override
    public final Object execute() {
        VaultPaths paths = service.paths;
        File socket = new File(paths.runtimeDir, "agent.sock");
        // Without the socket file, ssh-add has no agent to reach, so nothing runs.
        if (socket.exists()) {
            List<String> env = new ArrayList<>(paths.environment);
            // ssh-add finds the agent through SSH_AUTH_SOCK. The variable is added to a copy,
            // leaving paths.environment unchanged.
            env.add("SSH_AUTH_SOCK=" + socket.getPath());
            try {
                Process process = Runtime.getRuntime().exec(
                        new String[]{new File(paths.bin, "ssh-add").getPath(), "-D"},
                        env.toArray(new String[0]), paths.home);
                // Closing stdin at once gives ssh-add end of input instead of an open pipe.
                process.getOutputStream().close();
                process.waitFor();
            } catch (IOException e) {
                // No agent to clear
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so the caller's thread still
                // sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return Unit.INSTANCE;
    }
}
