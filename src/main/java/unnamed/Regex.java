package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Regex implements Serializable {
    public final byte kind;
    public Object value; // Pattern, or any value when kind is 0

    public Regex(String str) {
        this.kind = (byte) 1;
        Pattern patternCompile = Pattern.compile(str);
        patternCompile.getClass();
        this.value = patternCompile;
    }

    public RegexMatch matchEntire(CharSequence charSequence) {
        charSequence.getClass();
        Matcher matcher = ((Pattern) this.value).matcher(charSequence);
        matcher.getClass();
        if (!matcher.matches()) {
            return null;
        }
        return new RegexMatch(matcher, charSequence);
    }

    public boolean matches(String str) {
        str.getClass();
        return ((Pattern) this.value).matcher(str).matches();
    }

    public String replace(String str, String str2) {
        String strReplaceAll = ((Pattern) this.value).matcher(str).replaceAll(str2);
        strReplaceAll.getClass();
        return strReplaceAll;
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

    public Regex() {
        this.kind = 0;
    }
}
