package unnamed;

import android.view.View;
import android.widget.TextView;

import it.ixtaria.rassh.ExtraKeysView;

/**
 * Handles a plain click as a complete press. The key is applied and then released at once.
 */
public final class ExtraKeyClickListener implements View.OnClickListener {
    public ExtraKeysView extraKeys;
    public ExtraKey key;
    public TextView textView;

    @Override
    public final void onClick(View view) {
        ExtraKeysView keys = this.extraKeys;
        ExtraKey extraKey = this.key;
        TextView keyView = this.textView;
        // The label view is passed as the key's view, not the clicked view.
        keys.handleKey(extraKey, keyView);
        keys.release();
    }
}
