/*
 * Robolectric tests for the rules beneath the key screens: backup encryption and parsing,
 * name-bound vault entries, key file naming and validation, and cleanup of leftover per-process
 * key directories. The vault and cleanup tests build their paths from the shared application
 * context. The vault test reuses one vault file throughout, so its later steps depend on the
 * earlier writes.
 */
package it.ixtaria.rassh;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import unnamed.BackupCrypto;
import unnamed.KeyFiles;
import unnamed.Pair;
import unnamed.Vault;
import unnamed.VaultFiles;
import unnamed.VaultPaths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules under the key jobs: the backup format, the vault's name binding, key names and files. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KeysRulesTest {
    /**
     * The application context that the vault and cleanup tests use to build their VaultPaths.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void backupRoundTripAndCorruption() throws Exception {
        char[] passphrase = "pass".toCharArray();
        byte[] plain = "entries".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = BackupCrypto.encrypt(plain, passphrase);
        assertArrayEquals(plain, BackupCrypto.decrypt(sealed, passphrase));
        // The passphrase differs only in case, and the failure is a crypto exception, not a format
        // one.
        assertThrows(GeneralSecurityException.class, () -> BackupCrypto.decrypt(sealed, "Pass".toCharArray()));
        byte[] flipped = sealed.clone();
        // A single bit flipped near the end must be caught when decryption is checked, not passed
        // through as changed plain bytes.
        flipped[flipped.length - 20] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> BackupCrypto.decrypt(flipped, passphrase));
        byte[] header = sealed.clone();
        // A changed first byte is refused as IOException, which shows the header is checked before
        // any decryption.
        header[0] = 'X';
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(header, passphrase));
        // Input cut to 40 bytes is refused as a format error, not a crypto one.
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(Arrays.copyOf(sealed, 40), passphrase));
        // An entry claiming more bytes than there are is refused, and the plain bytes are wiped.
        byte[] damaged = {0, 0, 0, 1, 107, 0, 1, 'k', 0, 0, 0x10, 0, 1, 2};
        assertThrows(IOException.class, () -> BackupCrypto.parseEntries(damaged));
        // The wipe works in place on the caller's array, so the whole array is zero after the
        // failure.
        assertArrayEquals(new byte[damaged.length], damaged);
    }

    @Test
    public void vaultEntriesAreBoundToTheirNames() throws Exception {
        VaultPaths paths = new VaultPaths(app);
        paths.keyDir.mkdirs();
        Vault vault = new Vault(paths);
        byte[] secret = vault.unwrapKey(vault.initCipher());
        vault.addEntries(secret, List.of(new Pair("id_a", "KEY A".getBytes()), new Pair("id_c", "KEY C".getBytes())));
        // Adding "id_c" again replaces the old entry instead of adding a second one, as the
        // two-name listing below confirms.
        vault.addEntries(secret, List.of(new Pair("id_c", "NEW C".getBytes())));
        Vault again = new Vault(paths);
        // A new Vault on the same paths unwraps the same secret, so the secret comes from disk and
        // not from the first object.
        byte[] stored = again.unwrapKey(again.initCipher());
        assertArrayEquals(secret, stored);
        assertEquals(List.of("id_a", "id_c"), again.listKeyNames());
        // Results come back in the order the names were asked for, with null for a name that has
        // no entry.
        List<byte[]> keys = again.readEntries(stored, List.of("id_c", "id_x", "id_a"));
        assertArrayEquals("NEW C".getBytes(), keys.get(0));
        assertNull(keys.get(1));
        assertArrayEquals("KEY A".getBytes(), keys.get(2));
        // An entry moved to another name in the file no longer opens.
        byte[] file = Files.readAllBytes(vault.file.toPath());
        // ISO_8859_1 maps each byte to one char, so only the name bytes change when the file is
        // written back.
        String text = new String(file, StandardCharsets.ISO_8859_1).replace("id_a", "id_b");
        Files.write(vault.file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        assertThrows(GeneralSecurityException.class, () -> vault.readEntries(secret, List.of("id_b")));
        byte[] wrong = secret.clone();
        wrong[0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> vault.readEntries(wrong, List.of("id_c")));
        // The entry renamed on disk can still be removed by its new name.
        vault.removeKey("id_b");
        assertEquals(List.of("id_c"), new Vault(paths).listKeyNames());
    }

    @Test
    public void keyNamesAndCompanions() throws Exception {
        KeysActivity keys = Robolectric.buildActivity(KeysActivity.class).setup().get();
        File dir = keys.paths.keyDir;
        for (String name : List.of("id", "id.pub", "id-cert", "id-cert.pub", ".hidden", "lone.pub")) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        // Only private key names are listed; public keys, certificates, hidden files and a public
        // key with no private key are left out.
        assertEquals(List.of("id", "id-cert"), KeyFiles.listNames(dir));
        // "id-cert.pub" is the public key of "id-cert", not the certificate of "id".
        assertEquals(List.of(".pub"), KeyFiles.suffixesOf("id", List.of("id", "id-cert")));
        assertEquals(List.of(".pub", "-cert.pub"), KeyFiles.suffixesOf("id", List.of("id")));
        // The activity reloads so that it sees the files written above before names are validated.
        keys.reload();
        assertEquals(keys.getString(R.string.name_empty), keys.validateName(""));
        for (String bad : List.of("a/b", "a b", ".dot", "x.pub", "x-cert.pub")) {
            assertEquals(bad, keys.getString(R.string.name_invalid), keys.validateName(bad));
        }
        assertEquals(keys.getString(R.string.name_taken, "id-cert"), keys.validateName("id-cert"));
        // "lone" counts as taken because lone.pub exists, even though it is not listed as a key.
        assertEquals(keys.getString(R.string.name_taken, "lone"), keys.validateName("lone"));
        // Null means the name is accepted.
        assertNull(keys.validateName("id_new"));
    }

    @Test
    public void leftKeyLinksAreCleanedOnlyForEndedShells() throws Exception {
        VaultPaths paths = new VaultPaths(app);
        // The pid is taken to belong to no running process, so this directory counts as left by an
        // ended shell.
        File ended = new File(paths.runtimeDir, "keys.999999999");
        File running = new File(paths.runtimeDir, "keys." + ProcessHandle.current().pid());
        for (File dir : List.of(ended, running)) {
            dir.mkdirs();
            Files.write(new File(dir, "id").toPath(), "key".getBytes());
        }
        VaultFiles.cleanPlaintexts(paths);
        assertFalse(ended.exists());
        // The directory named for the test's own pid is running, so its file survives the cleanup.
        assertTrue(new File(running, "id").exists());
    }
}
