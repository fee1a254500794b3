package unnamed;

/** A callable reference: a function or a property of a class. */
public interface ReflectiveCallable {
}
