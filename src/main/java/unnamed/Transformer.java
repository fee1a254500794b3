package unnamed;

/**
 * A function from one value to another, of any type.
 */
public interface Transformer {
    Object transform(Object input);

    default Object invoke(Object input) {
        return transform(input);
    }
}
