/*
 * Stores an Iterable in an untyped public field and defines no methods.
 */
package unnamed;

/** A sequence over an Iterable. */
public final class IterableSequence {
    public Object iterable;
}
