/*
 * Turns a ProcessId into one line of its pid, a space and its name, for example "1234 sh".
 */
package unnamed;

/**
 * Kind 7 gives the line that lists a stray process: its pid and command.
 */
public final class StrayProcessLine implements Transformer {
    public final byte kind;

    public StrayProcessLine(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object input) {
        ProcessId process = (ProcessId) input;
        return process.pid + " " + process.name;
    }
}
