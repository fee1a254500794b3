/*
 * The call carries no data, so a listener must read the current sessions itself.
 */
package unnamed;

/** Told by SessionService when its list of sessions changes. */
public interface ActivityListener {
    void onSessionsChanged();
}
