/*
 * A mutable flag shared by reference, so ConflictState can note its first call.
 */
package unnamed;

/** Whether an upload's write listener has had its first call. */
public final class CopyState {
    public boolean started;
}
