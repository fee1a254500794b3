/*
 * An immutable snapshot of one process's stat fields, filled once by the constructor.
 */
package unnamed;

/**
 * The fields of /proc/PID/stat that the stray-process check reads: the command name, the state
 * letter, the parent, the process group, the session, the terminal's foreground group and the
 * start time in clock ticks.
 */
public final class ProcessStat {
    public final String name;
    /**
     * The single state letter as it appears in the stat line.
     */
    public final char state;
    public final int ppid;
    public final int pgrp;
    public final int session;
    public final int foregroundPgrp;
    /**
     * Counted in clock ticks since boot, so the same pid with an equal value means the same
     * process.
     */
    public final long startTime;

    public ProcessStat(String name, char state, int ppid, int pgrp, int session, int foregroundPgrp, long startTime) {
        this.name = name;
        this.state = state;
        this.ppid = ppid;
        this.pgrp = pgrp;
        this.session = session;
        this.foregroundPgrp = foregroundPgrp;
        this.startTime = startTime;
    }
}
