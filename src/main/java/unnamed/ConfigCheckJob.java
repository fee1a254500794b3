/*
 * Runs on a worker thread and fills three holders for the UI: refusal from
 * SshConfigHelper.runConfigCheck, jumpUsers from SshConfigHelper.hostsJumpingThrough, and failure
 * from an IOException message. A missing activity.paths goes to SshConfigUtils.throwNotInitialized
 * instead of a holder. The holders and the inputs are copied into a ConfigCheckTask, which is
 * queued with runOnUiThread; execute itself returns Unit.INSTANCE.
 */
package unnamed;

import it.ixtaria.rassh.HostActivity;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.List;

/**
 * Runs the config check off the UI thread and, when it passes and the alias was renamed, lists the
 * hosts that jump through the old alias. All outcomes are posted to the UI thread as a ConfigCheckTask.
 */
public final class ConfigCheckJob implements Task {
   /**
    * All fields must be set before execute; a null oldAlias means no rename, and the listing is
    * skipped.
    */
   public HostActivity activity;
   public String newConfig;
   public List hostsToCheck;
   public String baseline;
   public String alias;
   public String oldAlias;
   
   @Override
   public final Object execute() {
      HostActivity activity = this.activity;
      String newConfig = this.newConfig;
      List hostsToCheck = this.hostsToCheck;
      String baseline = this.baseline;
      String alias = this.alias;
      String oldAlias = this.oldAlias;
      // Regex serves here only as a box whose value field carries a result to the UI task.
      Regex refusal = new Regex();
      Regex jumpUsers = new Regex();
      // Starts as an empty list, so the UI always receives a list even when no listing happens.
      jumpUsers.value = EmptyList.INSTANCE;
      Regex failure = new Regex();
      try {
         if (false) {
            throw (IOException) null;
         }
         VaultPaths paths = activity.paths;
         if (paths == null) {
            SshConfigUtils.throwNotInitialized("paths");
            throw null;
         } else {
            // A non-null result is the refusal; the alias goes in as a one-element list.
            refusal.value = SshConfigHelper.runConfigCheck(paths, newConfig, hostsToCheck, baseline, SshConfigUtils.toSingletonList(alias));
            // The listing runs only when the check returned null and the alias was renamed.
            if (refusal.value == null && oldAlias != null) {
               // paths is read and checked again before the listing.
               VaultPaths renamePaths = activity.paths;
               if (renamePaths == null) {
                  SshConfigUtils.throwNotInitialized("paths");
                  throw null;
               } else {
                  jumpUsers.value = SshConfigHelper.hostsJumpingThrough(renamePaths, baseline, oldAlias);
               }
            }
         }
      } catch (IOException ex) {
         // IOException messages are passed on as data. Any other exception propagates.
         failure.value = ex.getMessage();
      }

      ConfigCheckTask task = new ConfigCheckTask();
            task.activity = activity;
            task.failure = failure;
            task.refusal = refusal;
            task.jumpUsers = jumpUsers;
            task.oldAlias = oldAlias;
            task.newConfig = newConfig;
            task.baseline = baseline;
            task.alias = alias;
      // Keeps all stores above, including the boxes' values, ordered before the handoff to the UI
      // thread.
      VarHandle.storeStoreFence();
      activity.runOnUiThread(task);
      return Unit.INSTANCE;
   }
}
