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

public final class SshSession {
    public static final Regex HOST_KEY_CHANGED_PATTERN;
    public Handler handler;
    public ExecutorService executor;
    public String host;
    public String user;
    public String lastOutput;
    public CountDownLatch readyLatch;
    public TerminalEmulator emulator;
    public ParcelFileDescriptor ptyFd;
    public FileOutputStream ptyOut;
    public boolean usePty;
    public PtyProcess processInfo;
    public long timeoutMillis;
    public AtomicBoolean finished;
    public AtomicInteger queuedBytes;
    public AtomicBoolean writeClosed;
    public CountDownLatch exitLatch;
    public volatile boolean stopped;
    public int exitCode;
    public String hostKeyMessage;
    public volatile String statusMessage;
    public List pendingOutput;
    public byte[] buffer;
    public boolean authenticated;
    public boolean connected;
    public volatile SessionChannel channel;
    public RemoteDir stdoutPipe;
    public RemoteDir stderrPipe;
    public ParcelFileDescriptor.AutoCloseInputStream inputStream;
    public ParcelFileDescriptor.AutoCloseOutputStream outputStream;
    public int channelId;
    public boolean closing;
    public volatile SessionListener listener;

    /**
     * Marks the session as stopped, signals the process, and then schedules a follow-up callback
     * after two seconds.
     */
    public final void terminate() {
        this.stopped = true;
        if (this.usePty) {
            PtyProcess process = this.processInfo;
            // The lock on the process together with the exited check keeps the process from being
            // signalled after it has exited.
            synchronized (process) {
                if (!process.exited) {
                    Pty.sendSignal(process.handle, 1);
                }
            }
        }

        // A nonzero count means the session never became ready, so the whole process group is
        // signalled as well.
        if (this.readyLatch.getCount() > 0L) {
            PtyProcess process = this.processInfo;
            synchronized (process) {
                if (!process.exited) {
                    Pty.signalGroup(process.handle, 1);
                }
            }
        }

        Handler handler = this.handler;
        SessionCallback callback = new SessionCallback((byte) 0);
        callback.session = this;
        VarHandle.storeStoreFence();
        handler.postDelayed(callback, 2000L);
    }

    /**
     * Returns false when the input would push the queued total over the limit. In that case
     * nothing is queued.
     */
    public final boolean writeInput(byte[] bytes) {
        // Refuse input once more than 1 MiB is waiting to be written
        if (this.queuedBytes.addAndGet(bytes.length) > 1048576) {
            this.queuedBytes.addAndGet(-bytes.length);
            return false;
        } else {
            SessionWriteTask writeTask = new SessionWriteTask((byte) 4);
            writeTask.session = this;
            writeTask.data = bytes;
            VarHandle.storeStoreFence();

            try {
                this.executor.execute(writeTask);
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, the reserved byte count is released again.
                this.queuedBytes.addAndGet(-bytes.length);
            }

            return true;
        }
    }

    public final void flushPending() {
        // The compareAndSet lets the callback be posted at most once, and only when a channel
        // exists.
        if (this.channel != null && this.writeClosed.compareAndSet(false, true)) {
            Handler handler = this.handler;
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
