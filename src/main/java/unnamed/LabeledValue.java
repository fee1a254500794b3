/*
 * A mutable two-string holder; both fields stay null until assigned.
 */
package unnamed;

/** A value shown after its label (ShellCommands mode 7 joins them with a space). */
public final class LabeledValue {
    public String label;
    public String text;
}
