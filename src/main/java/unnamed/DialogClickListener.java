/*
 * Handles dialog button clicks, with the kind byte choosing the action and target holding the
 * object it acts on. Kind 0 stores the clicked index as the sort order and resorts the file list.
 * Kinds 1 and 2 just run their task. The remaining kind resets the vault: it removes the key store
 * entry and the vault file, then deletes leftover key files.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.FilesActivity;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public Object target;
    public final byte kind;

    public DialogClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            byte kind = this.kind;
            Object target = this.target;
            switch (kind) {
                case 0:
                    {
                        FilesActivity activity = (FilesActivity) target;
                        dialog.dismiss();
                        // which is the index of the clicked choice and is saved as is under
                        // "sort", before resortEntries reads the entries again.
                        activity.getPreferences().edit().putInt("sort", which).apply();
                        activity.resortEntries();
                        return;
                    }
                case 1:
                    {
                        BackgroundTask backgroundTask = (BackgroundTask) target;
                        backgroundTask.execute();
                        return;
                    }
                case 2:
                    {
                        ((Task) target).execute();
                        return;
                    }
                default:
                    {
                        Vault vault = (Vault) target;
                        VaultPaths paths = vault.paths;
                        List names;
                        try {
                            // Lets the exception be caught although the callee does not declare it
                            if (false) {
                                throw (IOException) null;
                            }
                            // If listing the vault's keys fails, the reset goes on with an empty
                            // name list.
                            names = vault.listKeyNames();
                        } catch (IOException e) {
                            names = EmptyList.INSTANCE;
                        }
                        // An AndroidKeyStore must be loaded with a null parameter before entries
                        // can be deleted from it.
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        keyStore.deleteEntry(Vault.ALIAS);
                        vault.file.delete();
                        File keyDir = paths.keyDir;
                        // Names from the vault and names found on disk are joined, so suffixesOf
                        // can see every file that belongs to a key name.
                        ArrayList allNames = IterableUtils.plus(names, KeyFiles.listNames(keyDir));
                        // Remove leftover files of keys whose main file is gone
                        for (String name : (List<String>) names) {
                            if (!new File(keyDir, name).exists()) {
                                for (String suffix : (List<String>) KeyFiles.suffixesOf(name, allNames)) {
                                    // Each file removed is named as the key name followed by one
                                    // of its suffixes.
                                    new File(keyDir, new StringBuilder(name).append(suffix).toString()).delete();
                                }
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the key store are rethrown unchanged through this undeclared
            // path.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
