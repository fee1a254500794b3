package unnamed;

import it.ixtaria.rassh.HostActivity;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.List;

/**
 * Runs the config check off the UI thread and, when it passes and a path is given, expands host
 * names. All outcomes are posted to the UI thread as a ConfigCheckTask.
 */
public final class HostLoader implements Task {
   public HostActivity activity;
   public String name;
   public List files;
   public String host;
   public String user;
   public String path;
   
   @Override
   public final Object execute() {
      HostActivity activity = this.activity;
      String name = this.name;
      List files = this.files;
      String host = this.host;
      String user = this.user;
      String path = this.path;
      List hosts = HostActivity.choices;
      Regex config = new Regex();
      Regex renameList = new Regex();
      // Starts as an empty list, so the UI always receives a list even when no expansion happens.
      renameList.value = EmptyList.INSTANCE;
      Regex error = new Regex();
      try {
         if (false) {
            throw (IOException) null;
         }
         VaultPaths paths = activity.paths;
         if (paths == null) {
            SshConfigUtils.throwNotInitialized("paths");
            throw null;
         } else {
            config.value = SshConfigHelper.runConfigCheck(paths, name, files, host, SshConfigUtils.toSingletonList(user));
            // Expansion runs only when the check returned null and a path exists.
            if (config.value == null && path != null) {
               VaultPaths renamePaths = activity.paths;
               if (renamePaths == null) {
                  SshConfigUtils.throwNotInitialized("paths");
                  throw null;
               } else {
                  renameList.value = SshConfigHelper.expandHostNames(renamePaths, host, path);
               }
            }
         }
      } catch (IOException ex) {
         // IOException messages are passed on as data. Any other exception propagates.
         error.value = ex.getMessage();
      }

      // The fields do not map by name: name goes to task.user and user to task.address.
      ConfigCheckTask task = new ConfigCheckTask();
            task.activity = activity;
            task.configError = error;
            task.keyError = config;
            task.renameList = renameList;
            task.label = path;
            task.user = name;
            task.host = host;
            task.address = user;
      VarHandle.storeStoreFence();
      activity.runOnUiThread(task);
      return Unit.INSTANCE;
   }
}
