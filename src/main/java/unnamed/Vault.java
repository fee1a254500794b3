/*
 * Keeps named private keys in one file, each sealed with AES-GCM under a 32-byte vault secret,
 * which is itself sealed by a biometric-bound AndroidKeyStore key. Every public method is
 * synchronized and first calls load(), which rebuilds names, sealed, wrapIv and wrapped from disk,
 * so memory follows the file; every change ends in save(). The setup order is fixed: initCipher
 * gives the cipher for the prompt, and unwrapKey turns the authorised cipher into the secret,
 * creating and saving it on first use. Only after that can readEntries or addEntries be called
 * with the secret.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key vault: one file holding named private keys, each encrypted (AES-GCM, its name as
 * associated data) with a random secret. The secret is stored wrapped by the AndroidKeyStore key
 * "rassh-vault", which a biometric prompt authorises; names are readable without it.
 * File: "RVLT", version, wrapped secret (iv, bytes), entry count, then per entry name, iv, bytes.
 */
public final class Vault {
    public static final String ALIAS = "rassh-vault";
    /**
     * Marker int at the start of the file. load rejects any file whose first int differs, and the
     * second int must be 1.
     */
    private static final int MAGIC = 0x52564c54;

    public final VaultPaths paths;
    public final File file;

    /**
     * IV and ciphertext of the vault secret. Both stay null until a secret exists, and save writes
     * them without a null check, so they must be set whenever save runs.
     */
    private byte[] wrapIv;
    private byte[] wrapped;
    /**
     * Parallel lists: names.get(i) names sealed.get(i), whose [0] is the 12-byte IV and [1] the
     * ciphertext with its tag. Every change keeps their indexes aligned.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<byte[][]> sealed = new ArrayList<>();

    public Vault(VaultPaths paths) {
        this.paths = paths;
        // The vault file sits in the parent of the keys folder, not among the plain key files.
        this.file = new File(paths.keyDir.getParentFile(), "vault");
    }

    /** The names of the stored keys, in the order they were added. */
    public final synchronized List<String> listKeyNames() {
        try {
            load();
        } catch (IOException e) {
            // sneakyThrow rethrows the IOException unchanged even though this method declares
            // none. Callers that care catch Exception and test for IOException, as
            // VaultFiles.handleVault does.
            throw sneakyThrow(e);
        }
        // A copy is returned because the next load clears names.
        return new ArrayList<>(names);
    }

    /** Removes one entry; no secret is needed. */
    public final synchronized void removeKey(String name) {
        try {
            load();
            int index = names.indexOf(name);
            // A missing name leaves the file untouched. A found name proves the file was loaded
            // with both secret blocks, so save has them to write.
            if (index >= 0) {
                names.remove(index);
                sealed.remove(index);
                save();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** The decrypted keys of the given names, in that order (null where a name is missing). */
    public final synchronized ArrayList<byte[]> readEntries(byte[] secret, List<String> wanted)
            throws IOException, GeneralSecurityException {
        load();
        ArrayList<byte[]> result = new ArrayList<>();
        for (String name : wanted) {
            // Lookup is by exact name. A name that appears twice in wanted is decrypted once for
            // each appearance.
            int index = names.indexOf(name);
            if (index < 0) {
                result.add(null);
                continue;
            }
            byte[][] entry = sealed.get(index);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // secret is the 32-byte key from unwrapKey. A wrong secret or altered bytes fail the
            // GCM tag check, and doFinal then throws, ending the whole call with no partial
            // result.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, entry[0]));
            // The name is authenticated data, so ciphertext copied under another name also fails
            // to decrypt.
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            result.add(cipher.doFinal(entry[1]));
        }
        return result;
    }

    /** Adds or replaces entries given as Pair(name, key bytes). */
    public final synchronized void addEntries(byte[] secret, List<Pair> entries)
            throws IOException, GeneralSecurityException {
        load();
        // Entries are sealed under the secret that unwrapKey creates, so without a wrapped secret
        // there is nothing to seal them under.
        if (wrapped == null) {
            throw new IOException("vault not set up");
        }
        SecureRandom random = new SecureRandom();
        for (Pair pair : entries) {
            String name = (String) pair.first;
            // A fresh random 12-byte IV is used for every sealing, including replacements.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[][] entry = {iv, cipher.doFinal((byte[]) pair.second)};
            // An existing name is overwritten in place and keeps its position in the list. A new
            // name goes to the end.
            int index = names.indexOf(name);
            if (index >= 0) {
                sealed.set(index, entry);
            } else {
                names.add(name);
                sealed.add(entry);
            }
        }
        // All entries are written in one save. An exception thrown earlier leaves the file as it
        // was.
        save();
    }

    /**
     * A cipher of the keystore key for the prompt: decrypting the stored secret, or, for a new
     * vault, encrypting a fresh one. The key is created when missing. Throws
     * KeyPermanentlyInvalidatedException when new biometrics made the key unusable.
     */
    public final synchronized Cipher initCipher() throws IOException, GeneralSecurityException {
        load();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded before it is read. It takes no stream or password,
        // hence null.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) {
            // A sealed secret with no key to open it cannot be recovered, so a new key is
            // generated only for a vault that has no secret yet.
            if (wrapped != null) {
                throw new GeneralSecurityException("keystore key " + ALIAS + " is missing");
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Timeout 0 with strong biometrics means every use of the key needs its own
            // authentication. That is why the cipher only works after it has passed through the
            // prompt. Enrolling new biometrics invalidates the key.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            key = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (wrapped != null) {
            // Decryption must be given the stored IV. For encryption the keystore picks the IV,
            // and unwrapKey reads it back with getIV.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, wrapIv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        return cipher;
    }

    /**
     * The vault secret, through a cipher that the prompt authorised: the stored secret is
     * decrypted, or a new secret is made, wrapped and saved when the vault has none yet.
     */
    public final synchronized byte[] unwrapKey(Cipher cipher) throws GeneralSecurityException, IOException {
        load();
        if (wrapped != null) {
            // The cipher must be the one from initCipher after the prompt succeeded, and it
            // decrypts the stored secret.
            return cipher.doFinal(wrapped);
        }
        // 32 random bytes form the AES-256 secret used by readEntries and addEntries.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        wrapped = cipher.doFinal(secret);
        wrapIv = cipher.getIV();
        // Saving at once puts the secret and its IV on disk before any entry is sealed with it.
        save();
        return secret;
    }

    private void load() throws IOException {
        // Clearing first makes a missing file read as an empty vault with no secret.
        names.clear();
        sealed.clear();
        wrapped = null;
        wrapIv = null;
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC || in.readInt() != 1) {
                throw new IOException("not a vault file: " + file);
            }
            wrapIv = readBlock(in);
            wrapped = readBlock(in);
            // Each entry is a readUTF name followed by its IV block and ciphertext block, in the
            // same order that save writes them.
            for (int count = in.readInt(); count > 0; count--) {
                names.add(in.readUTF());
                sealed.add(new byte[][]{readBlock(in), readBlock(in)});
            }
        }
    }

    private void save() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(1);
        writeBlock(out, wrapIv);
        writeBlock(out, wrapped);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            writeBlock(out, sealed.get(i)[0]);
            writeBlock(out, sealed.get(i)[1]);
        }
        // The file is written to a sibling temp file and then renamed, so the vault is replaced in
        // one step and an interrupted write leaves the old file intact.
        File temp = new File(file.getPath() + ".new");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            // Permissions are narrowed right after the temp file is created and before any key
            // bytes go into it.
            VaultPaths.restrictPermissions(temp);
            stream.write(bytes.toByteArray());
        }
        // When the rename fails, the temp file is deleted so no stray copy remains, and the
        // failure is reported.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Lengths are limited to 1 << 20 = 1048576 bytes, so a damaged length cannot make load
        // allocate a huge array. Negative lengths are rejected too.
        if (length < 0 || length > 1 << 20) {
            throw new IOException("corrupt vault");
        }
        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    /**
     * The cast to T is unchecked and erased, so the checked exception is thrown as it is. The
     * return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
