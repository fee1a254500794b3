package unnamed;

/** A resume record of a type that cannot be stored or resumed. */
public final class UnsupportedEntryException extends IllegalArgumentException {
}
