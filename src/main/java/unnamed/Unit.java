/*
 * One shared instance stands for "no result", and no other can be created.
 */
package unnamed;

/**
 * The single value of a function that returns nothing useful.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
