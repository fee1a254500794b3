/*
 * Runs one step of a background-to-UI handoff chosen by kind, reading the four generic fields
 * differently in each case. Kind 0 runs a Task and posts a kind 1 task to the activity's UI
 * thread, and kind 1 routes the value to onSuccess or its cause to onFailure. Kind 2 finishes a
 * key import, kind 3 shows the about dialog, and any other kind shows the host-delete
 * confirmation. Every case casts its fields on entry, so they must all be set before run.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.system.ErrnoException;
import android.view.View;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;

/**
 * Hands the result of background work to a screen on the UI thread (kind 0 runs the work and
 * posts kind 1). Which fields are used, and what they hold, depends on kind.
 */
public final class ResultTask implements Runnable {
   /**
    * These are per-kind slots. For kinds 0 and 1, owner is the FilesActivity, result is the task
    * or value, arg1 is onSuccess and arg2 is onFailure; kind 2 keeps the error message in result,
    * and kind 3 and above keep the MainActivity in result.
    */
   public Object owner;
   public Object arg1;
   public Object arg2;
   public Object result;
   public final byte kind;
   public ResultTask(byte kind) { this.kind = kind; }
   @Override
   public final void run() {
// Kind 0 runs the task off the UI thread. Expected exceptions are wrapped in a Failure and any
// other exception is rethrown. The outcome is then posted back as kind 1.
byte kind = this.kind;switch(kind){case 0:{Task task=(Task)this.result;Activity activity=(FilesActivity)this.owner;Transformer onSuccess=(Transformer)this.arg1;Transformer onFailure=(Transformer)this.arg2;
      Object value;
      try {
         // The value is passed on as returned; kind 1 treats anything that is not a Failure as
         // success, null included.
         value = task.execute();
      } catch (Exception ex) {
         // An unexpected exception propagates on this thread and nothing is posted, so neither
         // callback runs.
         if (!SshConfigUtils.isExpectedError(ex)) {
            throw ex;
         }
         Failure failure = new Failure();
         failure.cause = ex;
         // Publishes the field writes before the object is handed to another thread.
         VarHandle.storeStoreFence();
         value = failure;
      }
      // The outcome travels in a new kind 1 task, so this task's fields are left as they were.
      ResultTask next = new ResultTask((byte) 1);
      next.owner = activity;
      next.result = value;
      next.arg1 = onSuccess;
      next.arg2 = onFailure;
      VarHandle.storeStoreFence();
      activity.runOnUiThread(next);
      return;}case 1:{Exception error=null;Activity activity=(FilesActivity)this.owner;Object value=this.result;Transformer onSuccess=(Transformer)this.arg1;Transformer onFailure=(Transformer)this.arg2;
      // Nothing is delivered once the activity is destroyed.
      if (!activity.isDestroyed()) {
         // A Failure reaches onFailure only through its cause; a Failure with a null cause would
         // be passed to onSuccess as the value itself.
         if (value instanceof Failure) {
            error = ((Failure) value).cause;
         }
         if (error == null) {
            onSuccess.transform(value);
         } else {
            onFailure.transform(error);
         }
      }
      // Kind 2 imports only when no earlier error message arrived. A missing holder value becomes
      // an IOException whose message is reported like any other failure.
      return;}case 2:{String errorMessage=(String)this.result;KeysActivity activity=(KeysActivity)this.owner;String keyName=(String)this.arg1;Regex holder=(Regex)this.arg2;
      try {
         // Java rejects a catch of a checked exception that the try block cannot throw; this
         // unreachable throw keeps the ErrnoException catch legal.
         if (false) {
            throw (ErrnoException) null;
         }
         if (errorMessage == null) {
            byte[] data = (byte[])holder.value;
            if (data == null) {
               throw new IOException(activity.getString(R.string.error_cannot_open));
            }
            activity.importKey(keyName, data);
         }
      } catch (ErrnoException ex) {
         // Both exception types reduce to their message, and a null message would make the import
         // count as a success below.
         errorMessage = ex.getMessage();
      } catch (IOException ex) {
         errorMessage = ex.getMessage();
      } finally {
         // The key material is wiped in every case
         byte[] bytes = (byte[])holder.value;
         // holder.value may be null when the read produced nothing, so the wipe is guarded.
         if (bytes != null) {
            Arrays.fill(bytes, 0, bytes.length, (byte)0);
         }
      }
      // A destroyed activity cannot show a dialog, so the outcome is shown as a toast through the
      // application context.
      if (activity.isDestroyed()) {
         // On a destroyed screen a success is reported with the import_no_public text, and the key
         // is neither passed to onKeyImported nor queued.
         Context applicationContext = activity.getApplicationContext();
         // The getClass calls only force an early NullPointerException on a null value; their
         // results are discarded.
         applicationContext.getClass();
         String message = errorMessage != null
            ? activity.getString(R.string.import_failed, errorMessage)
            : activity.getString(R.string.import_no_public, keyName);
         message.getClass();
         SshConfigUtils.showToast(applicationContext, message);
      } else if (errorMessage != null) {
         String message = activity.getString(R.string.import_failed, errorMessage);
         message.getClass();
         SshConfigUtils.showMessage(activity, message);
      } else if (activity.ready) {
         activity.onKeyImported(keyName);
      } else {
         // While ready is false the key name is added to pendingImports instead of being passed to
         // onKeyImported.
         activity.pendingImports.add(keyName);
      }
      return;}case 3:{MainActivity activity=(MainActivity)this.result;String title=(String)this.owner;String version=(String)this.arg1;String text=(String)this.arg2;
      // On a destroyed activity the whole about case is skipped.
      if (!activity.isDestroyed()) {
         // The message is the about_text format filled with title and version, then a blank line,
         // then text.
         AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.about)
            .setMessage(activity.getString(R.string.about_text, title, version) + "\n\n" + text)
            .setPositiveButton(android.R.string.ok, null);
         SettingsLinkListener privacyListener = new SettingsLinkListener((byte) 1);
         privacyListener.activity = activity;
         VarHandle.storeStoreFence();
         builder.setNeutralButton(R.string.privacy, privacyListener).show();
      }
      // The busy flag and the progress callback are cleared before the destroyed check, so they
      // are reset even when no dialog follows.
      return;}default:{MainActivity activity=(MainActivity)this.result;String name=(String)this.owner;List hostList=(List)this.arg1;Regex holder=(Regex)this.arg2;
      activity.busy = false;
      View list = activity.list;
      // The throw null makes sure a null list never gets past this point: if throwNotInitialized
      // returns, a NullPointerException is thrown instead.
      if (list == null) {
         SshConfigUtils.throwNotInitialized("list");
         throw null;
      }
      // Cancels any progressRunnable still posted to the list view.
      list.removeCallbacks(activity.progressRunnable);
      if (activity.isDestroyed()) {
         return;
      }
      String error = (String)holder.value;
      String message;
      // An empty host list gives the plain delete message. Otherwise the formatted host list is
      // included.
      if (hostList.isEmpty()) {
         message = activity.getString(R.string.delete_host, name);
      } else {
         message = activity.getString(
            R.string.jump_delete,
            name,
            SshConfigHelper.formatHostList(activity, hostList)
         );
      }
      message.getClass();
      // A config check error is appended after a blank line.
      if (error != null) {
         String failure = activity.getString(R.string.config_check_failed, error);
         message = new StringBuilder(message).append("\n\n").append(failure).toString();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
      // The delete button passes the host name to a kind 2 ResumeClickListener, while cancel only
      // closes the dialog.
      ResumeClickListener deleteListener = new ResumeClickListener((byte) 2);
      deleteListener.mainActivity = activity;
      deleteListener.host = name;
      VarHandle.storeStoreFence();
      builder.setPositiveButton(R.string.delete, deleteListener)
         .setNegativeButton(R.string.cancel, null)
         .show();
      return;}}}
}
