package unnamed;

/** The owner of a callable reference: a class (ClassReference) or a top-level scope (ClassKey). */
public interface ClassKeyProvider {
}
