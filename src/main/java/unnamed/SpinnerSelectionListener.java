/*
 * Reacts to spinner selections in one of two modes fixed at construction, with target as the
 * object it updates. Mode 0 treats target as a HostActivity. It enables that activity's only
 * checkbox for positions above 0 and unchecks it at position 0. Any other mode treats target as an
 * EditText and fills it with a name built from the selected key type.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.KeysActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public KeyEvent.Callback target;

    public final byte mode;

    public SpinnerSelectionListener(byte mode) {
        this.mode = mode;
    }

    private final void ignoreSelection(AdapterView parent) {
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.mode) {
            case 0:
                HostActivity activity = (HostActivity) this.target;
                View only = activity.only;
                // An uninitialized only field ends in throwNotInitialized, followed by throw null,
                // so this branch never falls through.
                if (only == null) {
                    SshConfigUtils.throwNotInitialized("only");
                    throw null;
                }
                only.setEnabled(position > 0);
                if (position == 0) {
                    CompoundButton onlyBox = activity.only;
                    if (onlyBox != null) {
                        onlyBox.setChecked(false);
                        return;
                    } else {
                        SshConfigUtils.throwNotInitialized("only");
                        throw null;
                    }
                }
                return;
            default:
                // position indexes KeysActivity.keyTypes, so the spinner must list key types in that
                // order. A type "a-b" would give "id_a_b".
                parent.getClass();
                ((EditText) this.target).setText("id_".concat(StringUtils.replaceChars(KeysActivity.keyTypes.get(position), '-', '_')));
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        switch (this.mode) {
            case 0:
                break;
            default:
                // Only checks parent for null; having no selection leaves the target unchanged.
                parent.getClass();
                break;
        }
    }
}
