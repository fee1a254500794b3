package unnamed;

/**
 * A key of the extra-keys row. KeyEntry is the kind the row builds: a key named by its KeyCode.
 */
public abstract class ExtraKey {
}
