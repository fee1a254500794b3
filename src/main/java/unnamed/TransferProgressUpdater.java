/*
 * Applies one snapshot of a transfer to a progress bar and a status text. Every field is set
 * before run is posted.
 */
package unnamed;

import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

public final class TransferProgressUpdater implements Runnable {
	public FilesActivity activity;

	public ProgressBar progressBar;

	public TextView statusText;

	public long transferred;

	public long total;

	public boolean rawValues;

	@Override
	public final void run() {
		FilesActivity context = activity;
		ProgressBar bar = progressBar;
		TextView text = statusText;
		long done = transferred;
		long size = total;
		// rawValues shows plain byte counts instead of formatted sizes.
		boolean raw = rawValues;
		// A total of 0 or less means the size is unknown, so the bar goes indeterminate and only
		// the transferred amount is shown.
		if (size <= 0) {
			bar.setIndeterminate(true);
			text.setText(raw ? String.valueOf(done) : Formatter.formatShortFileSize(context, done));
		} else {
			bar.setIndeterminate(false);
			// Progress is on a 0 to 1000 scale and capped at the total: 250 of 1000 bytes gives
			// 250, and 1500 of 1000 gives 1000.
			bar.setProgress((int) (Math.min(done, size) * 1000 / size));
			text.setText(
				context.getString(R.string.transferred, raw ? String.valueOf(done) : Formatter.formatShortFileSize(context, done), raw ? String.valueOf(size) : Formatter.formatShortFileSize(context, size))
				);
		}
	}
}
