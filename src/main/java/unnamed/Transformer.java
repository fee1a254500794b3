/*
 * A single-method contract that maps one object to a result.
 */
package unnamed;

public interface Transformer {
    Object transform(Object input);
}
