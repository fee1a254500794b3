/*
 * Transformer used as an upload write listener; the LongBox fields and CopyState are shared with
 * DocumentUploader, which reads them after a failure.
 */
package unnamed;

/**
 * The upload's write listener. The first call gets the position the write starts at and records
 * it with the source's size and modification time, for a resume record; every call reports the
 * position to the progress function and returns whether to go on.
 */
public final class ConflictState implements Transformer {
    public final byte kind;
    public CopyState copyState;
    public LongBox offsetRef;
    public LongBox sizeRef;
    public LongBox modifiedRef;
    public Pair stat;
    public Transformer onProgress;

    public ConflictState(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object position) {
        // CopyState is fresh for each file, so this block runs once per file; later positions only
        // report progress.
        if (!copyState.started) {
            copyState.started = true;
            offsetRef.value = ((Number) position).longValue();
            // Without a stat, sizeRef and modifiedRef keep what the caller put there, -1 in
            // DocumentUploader.
            if (stat != null) {
                sizeRef.value = ((Number) stat.first).longValue();
                modifiedRef.value = ((Number) stat.second).longValue();
            }
        }
        return onProgress.transform(position);
    }
}
