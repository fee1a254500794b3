/*
 * Calls ResumeStore.removeStaleEntries for the service with an empty set as the second argument,
 * then returns Unit.INSTANCE; kind has no effect on this.
 */
package unnamed;

import it.ixtaria.rassh.SessionService;

import java.util.Collections;

/** Started by the service: drops the resume records that no transfer is using any more. */
public final class ResumeTask implements Task {
    public final byte kind;
    public SessionService service;

    public ResumeTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        ResumeStore.removeStaleEntries(service, Collections.emptySet());
        return Unit.INSTANCE;
    }
}
