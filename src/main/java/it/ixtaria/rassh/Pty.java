/*
 * Declares the native calls that run a program on a new pseudo-terminal and manage it afterwards.
 * start returns the master descriptor and the child's pid. setWindowSize takes that master
 * descriptor, and the signal and wait calls take the pid. waitFor reports the exit status without
 * reaping, so reap is a separate step.
 */
package it.ixtaria.rassh;

import java.io.IOException;

/**
 * Pseudo-terminal processes, through the project's JNI library (src/main/jni/pty.c).
 * Exit statuses from waitFor are the exit code (0-255), or 256 plus the signal number when a
 * signal ended the process.
 */
public final class Pty {
    static {
        // Runs on the first use of the class, so the library is loaded before any native method
        // here can be called.
        System.loadLibrary("rassh");
    }

    private Pty() {
    }

    /**
     * Starts path in a new session whose controlling terminal is a new pty of the given size.
     * extraFds[i] becomes descriptor 3 + i in the child; pipeFds, when not empty, become its stdin
     * and stdout. Returns {masterFd, pid}.
     */
    public static native int[] start(String path, String[] argv, String[] envp, String cwd, int[] extraFds,
            int[] pipeFds, int rows, int columns) throws IOException;

    /** Waits for the process to exit, leaving it unreaped, and returns its status. */
    public static native int waitFor(int pid) throws IOException;

    /**
     * Takes a pid whose exit waitFor has already reported, since waitFor leaves the process
     * unreaped.
     */
    public static native void reap(int pid) throws IOException;

    public static native void sendSignal(int pid, int signal);

    public static native void signalGroup(int pid, int signal);

    public static native void setWindowSize(int fd, int columns, int rows) throws IOException;
}
