/*
 * An immutable description of a session to start. Every field is set once in the constructor and
 * none is checked, so null arguments pass through unchanged.
 */
package unnamed;

import java.util.List;

/**
 * A session to start: its title, the program and its arguments, the working directory, and the
 * host it connects to (null for a files session).
 */
public final class Launch {
    public final String title;
    public final String program;
    public final List args;
    public final String cwd;
    public final String host;

    public Launch(String title, String program, List args, String cwd, String host) {
        this.title = title;
        this.program = program;
        this.args = args;
        this.cwd = cwd;
        this.host = host;
    }
}
