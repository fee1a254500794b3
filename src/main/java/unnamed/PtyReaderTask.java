/*
 * Runs one of two background jobs for an SshSession, chosen by mode. Mode 0 reads the pty until
 * end of stream or an I/O error. It feeds each chunk to the terminal emulator, keeps the latest
 * 4096 bytes in outputTail and posts a screen update. When reading stops it counts down
 * outputEnded, queues a SessionCloser and shuts the executor down. Any other mode waits for the
 * process to exit, gives the reader up to 500 ms, writes an exit message into the emulator and
 * posts SessionCleanup to the handler. After the reader finishes it reaps the process once.
 * Checked exceptions escape unwrapped through rethrow.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.os.Handler;

import it.ixtaria.rassh.Pty;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class PtyReaderTask implements Task {
    public final byte mode;
    public SshSession session;

    public PtyReaderTask(byte mode) {
        this.mode = mode;
    }

    @Override
    public final Object execute() {
        try {
            switch (this.mode) {
                case 0: {
                    FileInputStream fileInputStream = new FileInputStream(session.ptyFd.getFileDescriptor());
                    byte[] buffer = new byte[8192];
                    try {
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            // A negative count marks end of stream and ends the loop; an
                            // IOException also ends it, without any report.
                            if (read >= 0) {
                                // This lock is shared with SessionCleanup, which reads
                                // outputTail under the same lock.
                                synchronized (session.emulator) {
                                    TerminalEmulator emulator = session.emulator;
                                    emulator.writeBytes(buffer, read);
                                    // Keep only the last 4096 bytes of output in outputTail.
                                    int kept = Math.min(read, 4096);
                                    // For example, with 4000 pending and 200 read, kept is 200
                                    // and dropped is 104. The 3896 surviving bytes shift to the
                                    // front, the new 200 go after them, and the count becomes 4096.
                                    int dropped = Math.max(0, (session.outputTailLength + kept) - 4096);
                                    byte[] tail = session.outputTail;
                                    System.arraycopy(tail, dropped, tail, 0, session.outputTailLength - dropped);
                                    // Copies the last kept bytes of this read, so a read longer
                                    // than 4096 bytes contributes only its final 4096.
                                    System.arraycopy(buffer, read - kept, session.outputTail, session.outputTailLength - dropped, kept);
                                    session.outputTailLength = (session.outputTailLength - dropped) + kept;
                                }
                                // Posted after the lock is released, so the emulator is not held
                                // while the update is scheduled.
                                session.postScreenUpdate();
                            } else {
                                break;
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    // Released however reading ended, which lets the exit path in the other mode
                    // go on past its waits.
                    session.outputEnded.countDown();
                    SessionCloser sessionCloser = new SessionCloser((byte) 1);
                    sessionCloser.session = session;
                    VarHandle.storeStoreFence();
                    try {
                        // If the executor refuses the closer, the exception is dropped and the
                        // closer does not run.
                        session.executor.execute(sessionCloser);
                    } catch (RejectedExecutionException ignored) {
                    }
                    // shutdown lets an already accepted closer still run while refusing new tasks.
                    session.executor.shutdown();
                    break;
                }
                default: {
                    // Stays -1 when waitFor throws IOException, and that value is what gets
                    // described and passed to SessionCleanup.
                    int exitCode = -1;
                    try {
                        // Pty may throw IOException without declaring it.
                        if (false) {
                            throw (IOException) null;
                        }
                        exitCode = Pty.waitFor(session.processInfo.pid);
                    } catch (IOException ignored) {
                    }
                    // A bounded wait whose result is ignored, so the exit message is written even
                    // if the reader is still running.
                    session.outputEnded.await(500, TimeUnit.MILLISECONDS);
                    // Soft-reset the terminal before printing the exit status.
                    String exitMessage = "\u001b[!p\r\n" + session.statusFormatter.describe(exitCode) + "\r\n";
                    synchronized (session.emulator) {
                        TerminalEmulator emulator = session.emulator;
                        // Clears any half-parsed escape, UTF-8 or OSC state left by the process so
                        // the message bytes are parsed from a clean start.
                        emulator.escapeState = 0;
                        emulator.utf8Remaining = 0;
                        emulator.oscEscape = false;
                        emulator.restoreMainScreen();
                        byte[] bytes = exitMessage.getBytes(StandardCharsets.UTF_8);
                        bytes.getClass();
                        emulator.writeBytes(bytes, bytes.length);
                    }
                    Handler handler = session.handler;
                    SessionCleanup sessionCleanup = new SessionCleanup();
                    sessionCleanup.session = session;
                    sessionCleanup.exitCode = exitCode;
                    VarHandle.storeStoreFence();
                    // SessionCleanup runs on the handler's thread with this exit code; for 255 it
                    // searches outputTail for a host key change.
                    handler.post(sessionCleanup);
                    // Unbounded wait: the process is reaped only after the reader has released
                    // outputEnded.
                    session.outputEnded.await();
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        ProcessInfo processInfo = session.processInfo;
                        synchronized (processInfo) {
                            // Checking and setting reaped under the processInfo lock keeps
                            // Pty.reap from running twice for the same pid.
                            if (!processInfo.reaped) {
                                processInfo.reaped = true;
                                Pty.reap(processInfo.pid);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable error) {
            // Passes any Throwable, checked or not, to the caller unchanged.
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
