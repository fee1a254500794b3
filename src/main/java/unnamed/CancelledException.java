package unnamed;

import java.io.IOException;

/** Signals a cancelled operation; copies do not report it as a failure. */
public final class CancelledException extends IOException {
    //region Initialization
    public CancelledException() {
        // Being an IOException, it travels the same catch paths as errors. Callers test for this
        // type to keep it out of error text.
        super("cancelled");
    }
    //endregion
}
