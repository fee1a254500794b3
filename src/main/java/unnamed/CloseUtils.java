/*
 * Closes a resource by calling close() on it. A null argument matches neither type test and raises
 * IllegalArgumentException. The ExecutorService branch shuts a pool down and waits for it,
 * skipping the common ForkJoinPool.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class CloseUtils {
    public static void closeAny(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
        } else if (resource instanceof ExecutorService) {
            if (resource != ForkJoinPool.commonPool()) {
                boolean terminated = ((ExecutorService) resource).isTerminated();
                if (!terminated) {
                    ((ExecutorService) resource).shutdown();
                    boolean interrupted = false;
                    do {
                        try {
                            // Waits in one-day slices until the pool reports termination.
                            terminated = ((ExecutorService) resource).awaitTermination(1, TimeUnit.DAYS);
                            continue;
                        } catch (InterruptedException ignored) {
                            // The first interrupt escalates to shutdownNow and the wait continues;
                            // later interrupts are absorbed until termination.
                            if (!interrupted) {
                                ((ExecutorService) resource).shutdownNow();
                                interrupted = true;
                                continue;
                            }
                        }
                    } while (!terminated);
                    if (interrupted) {
                        // Restores the interrupt status that the wait loop swallowed.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
}
