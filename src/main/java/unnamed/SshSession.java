package unnamed;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import it.ixtaria.rassh.Pty;

import java.io.FileOutputStream;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SshSession implements Comparable<SshSession> {
    public static final Regex HOST_KEY_CHANGED_PATTERN;
    public Handler handler;
    public ExecutorService executor;
    public String command;
    public String user;
    public String statusText;
    public CountDownLatch outputEnded;
    public TerminalEmulator emulator;
    public ParcelFileDescriptor ptyFd;
    public FileOutputStream ptyOut;
    public boolean alive;
    public ProcessInfo processInfo;
    public long createdAt;
    public AtomicBoolean titleUpdatePending;
    public AtomicInteger queuedBytes;
    public AtomicBoolean screenUpdatePending;
    public CountDownLatch exitLatch;
    public volatile boolean stopped;
    public int outputTailLength;
    public String changedKeyHost;
    public volatile String title;
    public List<String> args;
    // The extra environment openSession was given (none so far)
    public List<String> env;
    public byte[] outputTail;
    public boolean streamsClaimed;
    public boolean ptyClosed;
    public volatile SessionListener channel;
    public SftpClient sftp;
    public ServiceTask exitListener;
    public ParcelFileDescriptor.AutoCloseInputStream pipeInput;
    public ParcelFileDescriptor.AutoCloseOutputStream pipeOutput;
    public int id;
    public boolean retained;
    // Read only by UriCopyRequest kind 4, which nothing in the present code creates
    public boolean active;
    public SessionJob job;
    public ServiceTask statusFormatter;

    /** The sessions menu lists sessions by title, and sessions of one title by opening time. */
    @Override
    public final int compareTo(SshSession other) {
        int byTitle = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(title), String.valueOf(other.title));
        return byTitle != 0 ? byTitle : Long.compare(createdAt, other.createdAt);
    }

    /**
     * Marks the session as stopped, signals the process, and then schedules a follow-up callback
     * after two seconds.
     */
    public final void terminate() {
        this.stopped = true;
        if (this.alive) {
            ProcessInfo process = this.processInfo;
            // The lock on the process together with the reaped check keeps a reaped pid, which
            // may already be reused, from being signalled.
            synchronized (process) {
                if (!process.reaped) {
                    Pty.sendSignal(process.pid, 1);
                }
            }
        }

        // A nonzero count means the output has not ended yet, so the whole process group is
        // signalled as well.
        if (this.outputEnded.getCount() > 0L) {
            ProcessInfo process = this.processInfo;
            synchronized (process) {
                if (!process.reaped) {
                    Pty.signalGroup(process.pid, 1);
                }
            }
        }

        SessionCallback callback = new SessionCallback((byte) 0);
        callback.session = this;
        VarHandle.storeStoreFence();
        handler.postDelayed(callback, 2000L);
    }

    /**
     * Returns false when the input would push the queued total over the limit, or the executor
     * refuses it. In that case nothing is queued.
     */
    public final boolean writeInput(byte[] bytes) {
        // Refuse input once more than 1 MiB is waiting to be written
        if (this.queuedBytes.addAndGet(bytes.length) > 1048576) {
            this.queuedBytes.addAndGet(-bytes.length);
            return false;
        } else {
            TaskRunnable writeTask = new TaskRunnable((byte) 4);
            writeTask.target = this;
            writeTask.argument = bytes;
            VarHandle.storeStoreFence();

            try {
                this.executor.execute(writeTask);
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, the reserved byte count is released again.
                this.queuedBytes.addAndGet(-bytes.length);
                return false;
            }

            return true;
        }
    }

    public final void postScreenUpdate() {
        // The compareAndSet lets the callback be posted at most once, and only when a channel
        // exists.
        if (this.channel != null && this.screenUpdatePending.compareAndSet(false, true)) {
            SessionCallback callback = new SessionCallback((byte) 2);
            callback.session = this;
            VarHandle.storeStoreFence();
            handler.post(callback);
        }

    }

    static {
        // Anchored at the end of the output. Stray carriage returns are allowed, and so are up to
        // two trailing "Connection closed" lines. Group 1 captures the host.
        HOST_KEY_CHANGED_PATTERN = new Regex("Host key for (\\S+) has changed and you have requested strict checking\\.\\r*\\nHost key verification failed\\.\\r*\\n(?:\\r?Connection closed\\.? *\\r*\\n){0,2}$");
    }
}
