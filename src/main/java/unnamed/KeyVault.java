package unnamed;

/** What the key screen's delete needs of Vault, its one implementation. */
public abstract class KeyVault {
    public abstract void removeKey(String name);
}
