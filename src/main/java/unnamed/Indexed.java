package unnamed;

/** Marks the read-only ranges, iterators and sequences of these helpers. */
public interface Indexed {
}
