/*
 * Builds and restores password-protected backups. On export the entries are collected, serialised
 * by writeEntries, sealed by encrypt and written to a document. On restore, decrypt and
 * parseEntries recover the entries, importConfig and findCollisions plan merge mode, and
 * restoreAll writes the files. export and restoreAll wipe the entry bytes in finally blocks, and
 * parseEntries wipes its input. startBackup and startRestore only gather state for a passphrase
 * prompt.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted backups of the keys and the ssh config. A backup is HEADER, a 16-byte salt, a 12-byte
 * IV and the entries sealed with AES-256-GCM under a PBKDF2-SHA256 key of the passphrase. The
 * entries are a count, then per entry its type (TYPE_FILE or TYPE_KEY), name and bytes: the
 * config is the file "config", key companions are files named after their key, and the file
 * "vault" lists the keys that were held in the vault.
 */
public final class BackupCrypto {
    /**
     * Stored in clear at the front and also fed to GCM as additional data, so altering it fails
     * decryption as well as the format check.
     */
    public static final byte[] HEADER = "RASSHBK1".getBytes(StandardCharsets.US_ASCII);
    public static final int TYPE_FILE = 102;
    public static final int TYPE_KEY = 107;
    private static final int ITERATIONS = 200000;

    private BackupCrypto() {
    }

    public static byte[] encrypt(byte[] plain, char[] passphrase) throws GeneralSecurityException {
        // A fresh random salt and IV for each backup mean two backups made with the same
        // passphrase get different keys and never share a key and IV pair.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv);
        byte[] sealed = cipher.doFinal(plain);
        // 28 is the 16-byte salt plus the 12-byte IV, and sealed already ends with GCM's 16-byte
        // tag. Example: 100 entry bytes make 8 + 28 + 116 = 152 bytes.
        byte[] out = new byte[HEADER.length + 28 + sealed.length];
        System.arraycopy(HEADER, 0, out, 0, HEADER.length);
        System.arraycopy(salt, 0, out, HEADER.length, 16);
        System.arraycopy(iv, 0, out, HEADER.length + 16, 12);
        System.arraycopy(sealed, 0, out, HEADER.length + 28, sealed.length);
        return out;
    }

    /** The entries' bytes; a wrong passphrase (or a damaged file) fails the GCM check. */
    public static byte[] decrypt(byte[] data, char[] passphrase) throws GeneralSecurityException, IOException {
        // 52 bytes is the least a backup can be: 8 of header, 28 of salt and IV, and a 16-byte tag
        // over empty entries.
        if (data.length < HEADER.length + 28 + 16 || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER)) {
            throw new IOException("not a backup");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, passphrase,
                Arrays.copyOfRange(data, HEADER.length, HEADER.length + 16),
                Arrays.copyOfRange(data, HEADER.length + 16, HEADER.length + 28));
        // doFinal checks the tag before returning anything and throws a GeneralSecurityException
        // on a mismatch.
        return cipher.doFinal(data, HEADER.length + 28, data.length - HEADER.length - 28);
    }

    private static Cipher cipher(int mode, char[] passphrase, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // The salt and rounds must match between encrypt and decrypt; the stored salt and the
        // fixed ITERATIONS make sure they do.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // Clears only the spec's copy of the password; the caller's passphrase array is left for
        // the caller to wipe.
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // GCM needs the additional data before any input, so adding it here covers both
        // directions.
        cipher.updateAAD(HEADER);
        // SecretKeySpec keeps its own copy, so wiping this array does not disturb the initialised
        // cipher.
        ByteArrays.wipe(key);
        return cipher;
    }

    /** The entries of decrypted backup bytes, which are wiped. */
    public static List<BackupEntry> parseEntries(byte[] plain) throws IOException {
        ArrayList<BackupEntry> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain))) {
            // A count of zero or less yields an empty list.
            for (int count = in.readInt(); count > 0; count--) {
                int type = in.readUnsignedByte();
                String name = in.readUTF();
                int length = in.readInt();
                // No entry can be longer than the whole input, so a damaged length is rejected
                // before allocating; a remainder that is too short makes readFully throw
                // EOFException instead.
                if (length < 0 || length > plain.length) {
                    throw new IOException("damaged backup");
                }
                byte[] data = new byte[length];
                in.readFully(data);
                entries.add(new BackupEntry(type, name, data));
            }
        } catch (IOException e) {
            // Entries read before the failure are wiped before the exception leaves. plain is
            // wiped in every case, so the caller's array is zeroed when this returns.
            wipeAll(entries);
            throw e;
        } finally {
            ByteArrays.wipe(plain);
        }
        return entries;
    }

    /**
     * Mirrors parseEntries: a count, then for each entry a type byte, a writeUTF name with its
     * 2-byte length, a 4-byte data length and the data.
     */
    private static byte[] writeEntries(List<BackupEntry> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (BackupEntry entry : entries) {
            // writeByte keeps the low 8 bits; both type values fit and come back unchanged through
            // readUnsignedByte.
            out.writeByte(entry.type);
            out.writeUTF(entry.name);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        }
        return bytes.toByteArray();
    }

    /** Wipes the data of every entry. */
    public static void wipeAll(List entries) {
        for (Object entry : entries) {
            ByteArrays.wipe(((BackupEntry) entry).data);
        }
    }

    /**
     * Writes a backup of the config, the plain keys with their companion files and, given the
     * vault secret, the vault's keys, to the document uri; the password is wiped.
     */
    public static void export(Activity activity, VaultPaths paths, Vault vault, char[] password, Uri uri, byte[] secret) {
        ArrayList<BackupEntry> entries = new ArrayList<>();
        byte[] plain = null;
        try {
            // Without a config file the backup has no "config" entry, which importConfig and
            // restoreAll both allow.
            if (paths.config.isFile()) {
                entries.add(new BackupEntry(TYPE_FILE, "config", Files.readAllBytes(paths.config.toPath())));
            }
            // Copied into a new list because vault names are appended to it below.
            List<String> names = new ArrayList<>(KeyFiles.listNames(paths.keyDir));
            for (String name : names) {
                entries.add(new BackupEntry(TYPE_KEY, name, Files.readAllBytes(new File(paths.keyDir, name).toPath())));
            }
            if (secret != null) {
                List<String> vaultNames = vault.listKeyNames();
                ArrayList<byte[]> keys = vault.readEntries(secret, vaultNames);
                for (int i = 0; i < vaultNames.size(); i++) {
                    // A plain key file wins over a vault key of the same name, and a vault key
                    // read as null is left out; the "vault" list below still names them all.
                    if (keys.get(i) != null && !names.contains(vaultNames.get(i))) {
                        entries.add(new BackupEntry(TYPE_KEY, vaultNames.get(i), keys.get(i)));
                    }
                }
                entries.add(new BackupEntry(TYPE_FILE, "vault", String.join("\n", vaultNames).getBytes(StandardCharsets.UTF_8)));
                names.addAll(vaultNames);
            }
            for (String name : names) {
                for (String suffix : KeyFiles.suffixesOf(name, names)) {
                    File file = new File(paths.keyDir, name + suffix);
                    if (file.isFile()) {
                        entries.add(new BackupEntry(TYPE_FILE, name + suffix, Files.readAllBytes(file.toPath())));
                    }
                }
            }
            plain = writeEntries(entries);
            byte[] sealed = encrypt(plain, password);
            // "wt" truncates the document, so a shorter backup leaves nothing of earlier content.
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException(activity.getString(R.string.error_cannot_open));
                }
                out.write(sealed);
            }
            SshConfigUtils.showToast(activity, activity.getString(R.string.export_done));
        } catch (IOException | GeneralSecurityException e) {
            // Any failure, even a late one during writing, empties and deletes the document so no
            // partial backup remains.
            wipeDocument(activity, uri);
            SshConfigUtils.showMessage(activity, activity.getString(R.string.export_failed, e.getMessage()));
        } finally {
            Arrays.fill(password, '\0');
            ByteArrays.wipe(plain);
            wipeAll(entries);
        }
    }

    /** Asks for a passphrase and writes a backup to the new document uri (deleted on cancel). */
    public static void startBackup(MainActivity activity, Uri uri) {
        ExportTask task = new ExportTask((byte) 0);
        task.activity = activity;
        task.paths = activity.paths;
        task.vault = activity.vault;
        task.uri = uri;
        try {
            // Vault names are read before prompting, so a broken vault is reported and the new
            // document deleted without asking for a passphrase; exceptions other than IOException
            // propagate.
            task.data = activity.vault.listKeyNames();
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            wipeDocument(activity, uri);
            SshConfigUtils.showMessage(activity, activity.getString(R.string.vault_error, e.getMessage()));
            return;
        }
        UriTask cleanup = new UriTask((byte) 1);
        cleanup.activity = activity;
        cleanup.uri = uri;
        PassphrasePrompt.show(activity, R.string.backup, true, task, cleanup);
    }

    /** Asks for the passphrase of the backup document uri and restores it. */
    public static void startRestore(MainActivity activity, Uri uri) {
        DownloadTask task = new DownloadTask((byte) 0);
        task.target = activity;
        task.uri = uri;
        task.host = activity.paths;
        task.source = activity.vault;
        ActivityAction keysInUse = new ActivityAction((byte) 3);
        keysInUse.activity = activity;
        task.sink = keysInUse;
        task.label = new ActivityTask((byte) 3);
        PassphrasePrompt.show(activity, R.string.restore, false, task, null);
    }

    /** Empties and deletes a backup document that was not completed. */
    public static void wipeDocument(Context context, Uri uri) {
        // Failures opening the document are ignored so deletion is still attempted; the stream is
        // closed at once, since opening it is the whole action.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            // Opening with "wt" truncates it.
        } catch (Exception e) {
            // Deleting below is all that is left to try
        }
        SshConfigUtils.deleteDocument(context, uri);
    }

    /**
     * Merge mode's config: the backup's config after the present one, where the present blocks
     * win; the check compares each host with the present config. null without a config entry.
     */
    public static ImportedConfig importConfig(VaultPaths paths, List entries) throws IOException {
        BackupEntry entry = find(entries, TYPE_FILE, "config");
        if (entry == null) {
            return null;
        }
        String present = VaultPaths.readConfigText(paths.home);
        String imported = new String(entry.data, StandardCharsets.UTF_8);
        // If present already holds the imported text verbatim, it is kept as is, so importing the
        // same backup twice adds nothing. Otherwise the imported text is appended, with a newline
        // inserted when present does not end in one. ssh keeps the first value it finds for an
        // option, so appended blocks cannot override present ones.
        String merged = present.contains(imported) ? present
                : present.isEmpty() || present.endsWith("\n") ? present + imported : present + "\n" + imported;
        // Host patterns are taken from the merged text as a whole, starting from an empty list.
        List hosts = SshConfigHelper.validHostPatterns(SshConfigUtils.parseConfig(merged), new ArrayList());
        return new ImportedConfig(merged, hosts, present, new ArrayList());
    }

    /** Merge mode skips the backup's keys whose names are taken here: they are selectedNames. */
    public static PathSelection findCollisions(VaultPaths paths, List entries) {
        PathSelection selection = new PathSelection();
        selection.name = "config";
        selection.path = paths.keyDir.getPath();
        selection.selectedNames = new HashSet<>();
        // A name counts as taken if it is a plain key file or a vault key; a new Vault over paths
        // supplies the vault names.
        HashSet<String> taken = new HashSet<>(KeyFiles.listNames(paths.keyDir));
        taken.addAll(new Vault(paths).listKeyNames());
        for (Object item : entries) {
            BackupEntry entry = (BackupEntry) item;
            // Only key entries are checked; restoreAll later holds back their companion files by
            // matching the skipped key names.
            if (entry.type == TYPE_KEY && taken.contains(entry.name)) {
                selection.selectedNames.add(entry.name);
            }
        }
        return selection;
    }

    /** Whether a key entry goes into the vault: it was a vault key and this device has a vault. */
    public static boolean goesToVault(List files, BackupEntry item, boolean hasVaultKey) {
        BackupEntry vaultList = find(files, TYPE_FILE, "vault");
        // The "vault" entry is split on newlines and compared by whole name, so a list of id_a and
        // id_b sends id_b to the vault but not id_a2.
        return hasVaultKey && item.type == TYPE_KEY && vaultList != null
                && Arrays.asList(new String(vaultList.data, StandardCharsets.UTF_8).split("\n")).contains(item.name);
    }

    /**
     * Restores a backup: the config (the backup's in replace mode, the merged one otherwise), the
     * keys (vault keys into the vault given its secret, the others as plain files) and their
     * companion files. Merge mode keeps what is here under a taken name. The entries are wiped
     * and callback runs at the end.
     */
    public static void restoreAll(boolean replace, MainActivity activity, VaultPaths paths, Vault vault, List files,
            List occupiedNames, boolean hasVaultKey, ImportedConfig config, PathSelection configPaths,
            ActivityTask callback, byte[] secret) {
        ArrayList<Pair> vaultKeys = new ArrayList<>();
        try {
            BackupEntry configEntry = find(files, TYPE_FILE, "config");
            // Replace mode writes the backup's config unchanged, and merge mode writes
            // importConfig's merged text; neither writes anything when the backup had no config.
            if (replace && configEntry != null) {
                paths.writeConfig(new String(configEntry.data, StandardCharsets.UTF_8));
            } else if (!replace && config != null) {
                paths.writeConfig(config.text);
            }
            HashSet<String> skipped = new HashSet<>();
            for (Object item : files) {
                BackupEntry entry = (BackupEntry) item;
                // Key entries with unsafe names are dropped silently and never written anywhere.
                if (entry.type != TYPE_KEY || !safe(entry.name)) {
                    continue;
                }
                // In merge mode a key whose name is taken, or which KeyFiles reports as a
                // duplicate, is skipped and recorded so that its companion files are skipped too.
                if (!replace && (configPaths.selectedNames.contains(entry.name)
                        || KeyFiles.isDuplicate(paths.keyDir, entry.name, occupiedNames))) {
                    skipped.add(entry.name);
                } else if (goesToVault(files, entry, hasVaultKey) && secret != null) {
                    vaultKeys.add(new Pair(entry.name, entry.data));
                } else {
                    writeFile(new File(paths.keyDir, entry.name), entry.data);
                }
            }
            if (!vaultKeys.isEmpty()) {
                vault.addEntries(secret, vaultKeys);
            }
            for (Object item : files) {
                BackupEntry entry = (BackupEntry) item;
                // Only companion files pass: config, the vault list, names without a known suffix
                // and unsafe names are left out.
                if (entry.type != TYPE_FILE || entry.name.equals("config") || entry.name.equals("vault")
                        || !KeyFiles.hasKnownSuffix(entry.name) || !safe(entry.name)) {
                    continue;
                }
                File file = new File(paths.keyDir, entry.name);
                boolean ofSkipped = false;
                for (String name : skipped) {
                    // A file belongs to a skipped key when its name is that key's name followed by
                    // a known suffix: with id_x skipped and .pub among knownSuffixes, id_x.pub is
                    // held back.
                    ofSkipped |= entry.name.startsWith(name) && KeyFiles.knownSuffixes.contains(entry.name.substring(name.length()));
                }
                // Replace mode overwrites; merge mode writes a companion file only when none
                // exists here.
                if (!ofSkipped && (replace || !file.exists())) {
                    writeFile(file, entry.data);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // A failure stops the restore where it is: files already written stay, and the
            // callback still runs.
            SshConfigUtils.showMessage(activity, activity.getString(R.string.restore_failed, e.getMessage()));
        } finally {
            wipeAll(files);
        }
        callback.execute();
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // Data goes to a ".new" sibling first and is then renamed over the target, so a failed
        // write never leaves a half-written key in place.
        File temp = new File(file.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            // Permissions are restricted before any data is written to the file.
            VaultPaths.restrictPermissions(temp);
            out.write(data);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    /** A name that stays inside the key folder. */
    private static boolean safe(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (!FileNames.ALLOWED_CHARS.contains(name.charAt(i))) {
                return false;
            }
        }
        // Besides passing the character check, a name must be non-empty and must not begin with
        // '.', which rules out ".." and hidden files.
        return !name.isEmpty() && !name.startsWith(".");
    }

    private static BackupEntry find(List entries, int type, String name) {
        // Returns the first entry with that type and exact name, or null; the type is compared
        // because a key and a file could share a name.
        for (Object item : entries) {
            BackupEntry entry = (BackupEntry) item;
            if (entry.type == type && entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }
}
