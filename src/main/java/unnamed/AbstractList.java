package unnamed;

/** A read-only list whose size comes from getSize(). */
public abstract class AbstractList extends java.util.AbstractList {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
