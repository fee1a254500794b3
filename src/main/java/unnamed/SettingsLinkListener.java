/*
 * Dialog click handler whose kind picks the action. Kind 0 opens the system screen for granting
 * this package all-files access, and any other kind opens the privacy document with a view intent.
 * If no app can handle the intent, the settings case shows a toast and the document case shows a
 * message containing the address. The activity field must be set before a click, since it launches
 * the intent and supplies the text.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.lang.ref.WeakReference;

public final class SettingsLinkListener implements DialogInterface.OnClickListener {
   public MainActivity activity;
   public final byte kind;
   public SettingsLinkListener(byte kind) { this.kind = kind; }
   @Override
   public final void onClick(DialogInterface dialog, int which) {
byte kind = this.kind;MainActivity activity=this.activity;switch(kind){case 0:{WeakReference reference=MainActivity.instanceRef;try{activity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",Uri.fromParts("package",activity.getPackageName(),null)));}catch(ActivityNotFoundException e){String string=activity.getString(R.string.no_storage_settings);string.getClass();SshConfigUtils.showToast(activity,string);}return;}default:{WeakReference reference=MainActivity.instanceRef;try{activity.startActivity(new Intent("android.intent.action.VIEW",Uri.parse("https://docs.example/app/PRIVACY.md")));}catch(ActivityNotFoundException e){String string=activity.getString(R.string.no_browser,"https://docs.example/app/PRIVACY.md");string.getClass();SshConfigUtils.showMessage(activity,string);}return;}}
   }
}
