/*
 * Wraps a class as a key whose equality and hash go through AppUtils.javaObjectType rather than
 * the raw field. Loading this class also builds a map from three interface classes to their list
 * positions.
 */
package unnamed;

import java.util.ArrayList;

public final class ClassReference implements ClassKeyProvider {
    public Class jclass;

    @Override
    public final int hashCode() {
        return AppUtils.javaObjectType(this).hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ClassReference ? AppUtils.javaObjectType(this).equals(AppUtils.javaObjectType((ClassReference) other)) : false;
    }

    @Override
    public final String toString() {
        return this.jclass.toString() + " (Kotlin reflection is not available)";
    }

    static {
        // Pairs each class with its position in the list
        Iterable classes = SshConfigUtils.listOf(new Class[]{
                Task.class, Transformer.class, ActivityHolder.class});
        ArrayList pairs = new ArrayList(IterableUtils.sizeOrDefault(classes));
        int index = 0;

        for (Object item : classes) {
            int nextIndex = index + 1;
            // A negative index would mean the int counter wrapped around; with three classes it
            // stays between 0 and 2.
            if (index < 0) {
                SshConfigUtils.throwIndexOverflow();
            }

            Class type = (Class) item;
            // Task gets 0, Transformer 1 and ActivityHolder 2.
            Integer position = index;
            pairs.add(new Pair(type, position));
            index = nextIndex;
        }

        MapUtils.toMap(pairs);
    }
}
