/*
 * Holds a task, its owning screen and two result callbacks; run copies them into a new ResultTask
 * of kind 0 and runs it at once on the current thread.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Runs task on the files screen's executor and posts its outcome to onSuccess or onFailure on the
 * main thread, as ResultTask kind 0 does.
 */
public final class BackgroundJob implements Runnable {
    public final byte kind;
    public Task task;
    public FilesActivity activity;
    public Transformer onSuccess;
    public Transformer onFailure;

    public BackgroundJob(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ResultTask job = new ResultTask((byte) 0);
        job.result = this.task;
        job.owner = this.activity;
        job.arg1 = this.onSuccess;
        job.arg2 = this.onFailure;
        job.run();
    }
}
