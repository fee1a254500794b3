package unnamed;

/** A callable reference as CallableReferenceBase computes it. */
public interface Reflective extends ReflectiveCallable {
}
