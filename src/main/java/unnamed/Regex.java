/*
 * Wraps a compiled java.util.regex.Pattern for whole-input matching and replace-all. Kind 1 comes
 * from the String constructor, while kind 0 comes from the no-arg constructor and holds a value
 * that only toString uses.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Regex implements Serializable {
    public final byte kind;
    public Object value; // Pattern, or any value when kind is 0

    /**
     * Invalid syntax makes Pattern.compile throw PatternSyntaxException, so no object is built.
     */
    public Regex(String pattern) {
        this.kind = (byte) 1;
        Pattern compiled = Pattern.compile(pattern);
        compiled.getClass();
        this.value = compiled;
    }

    /**
     * The whole input must match: a+ against aaa gives a RegexMatch, against aab gives null.
     */
    public RegexMatch matchEntire(CharSequence input) {
        input.getClass();
        Matcher matcher = ((Pattern) this.value).matcher(input);
        matcher.getClass();
        if (!matcher.matches()) {
            return null;
        }
        return new RegexMatch(matcher, input);
    }

    public boolean matches(String input) {
        input.getClass();
        return ((Pattern) this.value).matcher(input).matches();
    }

    /**
     * The replacement follows Matcher.replaceAll, where $ and backslash are special.
     */
    public String replace(String input, String replacement) {
        String replaced = ((Pattern) this.value).matcher(input).replaceAll(replacement);
        replaced.getClass();
        return replaced;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.value);
            default:
                String string = ((Pattern) this.value).toString();
                string.getClass();
                return string;
        }
    }

    /**
     * The matching methods cast value to Pattern, so they may be called only on kind 1 instances.
     */
    public Regex() {
        this.kind = 0;
    }
}
