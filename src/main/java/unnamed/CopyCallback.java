/*
 * Transformer that maps a host name to itself, except the sentinel, which becomes the localized
 * unlisted label.
 */
package unnamed;

import android.content.Context;

import it.ixtaria.rassh.R;

/**
 * Kind 2 formats a host name for a list shown to the user: the sentinel for hosts that match no
 * Host block reads as its label.
 */
public final class CopyCallback implements Transformer {
    public Context context;
    public final byte kind;

    public CopyCallback(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object input) {
        String host = (String) input;
        // A null input passes through as null; input that is not a String fails the cast.
        return "unlisted.invalid".equals(host) ? context.getString(R.string.config_unlisted) : host;
    }
}
