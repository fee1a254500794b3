/*
 * On click, hands its key and text view to the extra keys view's handleKey, then calls release on
 * it.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import it.ixtaria.rassh.ExtraKeysView;

public final class ExtraKeyClickListener implements View.OnClickListener {
    public ExtraKeysView extraKeys;
    public ExtraKey key;
    public TextView textView;

    @Override
    public final void onClick(View view) {
        extraKeys.handleKey(key, textView);
        extraKeys.release();
    }
}
