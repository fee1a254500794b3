package unnamed;

import it.ixtaria.rassh.SessionService;
import it.ixtaria.rassh.TerminalActivity;

/**
 * TerminalActivity's ServiceBinder callback: hands the bound service to attachService.
 */
public final class ServiceAttachCallback implements Transformer {
    public TerminalActivity first;

    @Override
    public final Object transform(Object service) {
        first.attachService((SessionService) service);
        return Unit.INSTANCE;
    }
}
