package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.KeysActivity;

/**
 * Mode 0 drives an option on a HostActivity, and any other mode fills an EditText with a key file
 * name.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public KeyEvent.Callback target;

    public final byte mode;

    public SpinnerSelectionListener(byte mode) {
        this.mode = mode;
    }

    private final void ignoreSelection(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                HostActivity session = (HostActivity) this.target;
                View textarea = session.only;
                if (textarea == null) {
                    SshConfigUtils.throwNotInitialized("only");
                    throw null;
                }
                // only is enabled just for positions above 0, and picking position 0 also unchecks
                // it.
                textarea.setEnabled(i > 0);
                if (i == 0) {
                    CompoundButton interval = session.only;
                    if (interval != null) {
                        interval.setChecked(false);
                        return;
                    } else {
                        SshConfigUtils.throwNotInitialized("only");
                        throw null;
                    }
                }
                return;
            default:
                // i indexes KeysActivity.keyTypes, so the spinner must list key types in that
                // order. A type "a-b" would give "id_a_b".
                adapterView.getClass();
                ((EditText) this.target).setText("id_".concat(StringUtils.replaceChars((String) KeysActivity.keyTypes.get(i), '-', '_')));
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        switch (this.mode) {
            case 0:
                break;
            default:
                adapterView.getClass();
                break;
        }
    }
}
