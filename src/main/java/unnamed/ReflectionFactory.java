/*
 * A stateless singleton; the private constructor keeps INSTANCE the only object.
 */
package unnamed;

/** The factory through which references are resolved; without reflection it holds nothing. */
public final class ReflectionFactory {
    public static final ReflectionFactory INSTANCE = new ReflectionFactory();

    private ReflectionFactory() {
    }
}
