/*
 * Exercises the key screen, the vault and backups as a user would, starting from MainActivity and
 * reaching KeysActivity through its menu. The main looper is paused, so posted work runs only when
 * a test idles it, either directly or through TestServer.idleUntil. Real ssh-keygen, ssh-agent and
 * ssh-add processes make keys and inspect the agent, ShadowHostBiometricPrompt answers unlock
 * prompts, and FolderDocumentsProvider serves picked documents from a folder. Sessions a test
 * opens are collected in opened so tearDown can end them, along with any agent bound to the app's
 * socket.
 */
package it.ixtaria.rassh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FolderDocumentsProvider;
import stubs.ShadowHostBiometricPrompt;
import unnamed.BackupCrypto;
import unnamed.BackupEntry;
import unnamed.Pair;
import unnamed.SshSession;
import unnamed.Vault;
import unnamed.VaultPaths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key screen's jobs, each from the launcher (MainActivity) on, as a user does them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KeysJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test in setUp. Its folders hold the keys, the vault, the config and the agent
     * socket.
     */
    private VaultPaths paths;
    /**
     * Set by startMain or openKeys. It is kept so later helpers act on the same launcher, and
     * openKeys reuses it instead of starting a second one.
     */
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the key screen, which makes it scan the key folder
     * again.
     */
    private ActivityController<KeysActivity> keysController;
    /**
     * Every session a test reaches through lastSession or awaitLogin, so that tearDown can
     * terminate it even when an assert failed first.
     */
    private final List<SshSession> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        paths = new VaultPaths(app);
        // prepare creates the app's folders, so keys and the vault file can be written before any
        // activity starts.
        paths.prepare();
    }

    @After
    public void tearDown() throws Exception {
        for (SshSession session : opened) session.terminate();
        // The agent at the app's socket (started by the connect script or by screenOff) ends with the test.
        String socket = new File(paths.runtimeDir, "agent.sock").getPath();
        // Stops any process whose command line names this test's socket path, so agents started
        // for other folders are left running.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(socket)).forEach(ProcessHandle::destroy);
    }

    private MainActivity startMain() {
        // Starting without an intent still runs the full lifecycle. Any dialog MainActivity shows
        // at start, such as the offer to move plain keys into the vault, becomes the latest
        // dialog.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** The launcher's menu, Keys; the keys screen with its service bound. */
    private KeysActivity openKeys() throws Exception {
        if (main == null) startMain();
        // Menu id 2 on the launcher starts KeysActivity. The started intent is then built into a
        // real activity.
        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(KeysActivity.class.getName(), intent.getComponent().getClassName());
        keysController = Robolectric.buildActivity(KeysActivity.class, intent).setup();
        KeysActivity keys = keysController.get();
        // ready marks the bound session service. Key actions that open a terminal session need it.
        TestServer.idleUntil("the session service", 10000, () -> keys.ready);
        return keys;
    }

    private static List<String> rows(KeysActivity keys) {
        // Reads the adapter instead of views, so no layout pass is needed. Vault keys appear
        // through the key_in_vault text.
        ListAdapter adapter = keys.list.getAdapter();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    /** Taps the key's row and picks the action with that label. */
    private static void chooseAction(KeysActivity keys, String name, int label) {
        // The row index comes from keyNames, so keyNames must list keys in the adapter's order.
        // The action is then found by its label text among the dialog's items.
        shadowOf(keys.list).performItemClick(keys.keyNames.indexOf(name));
        AlertDialog dialog = latestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(keys.getString(label))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // A missing action fails the test and names both the label and the key.
        throw new AssertionError("no action " + keys.getString(label) + " for " + name);
    }

    private static AlertDialog latestDialog() {
        // Returns null when no AlertDialog has been shown yet. The import and move waits rely on
        // that.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    private File key(String name) {
        return new File(paths.keyDir, name);
    }

    private void keygen(String name) throws Exception {
        // Writes an ed25519 pair with no passphrase and the name as comment, so name and name.pub
        // both exist in keyDir.
        TestServer.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", name, "-f", key(name).getPath());
    }

    /** A vault secret through the keystore key (the stand-in keystore asks for no biometrics). */
    private byte[] secret(Vault vault) throws Exception {
        // Lets tests put entries into or read them from the vault directly, around the UI.
        return vault.unwrapKey(vault.initCipher());
    }

    private void answerPrompt() throws Exception {
        // Waits for the prompt, answers it with success, then idles so the unlock callback's work
        // has run.
        TestServer.idleUntil("the biometric prompt", 30000, ShadowHostBiometricPrompt::isShowing);
        ShadowHostBiometricPrompt.succeed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private SshSession lastSession(KeysActivity keys) {
        // The newest session is the one the last action started. It is recorded for tearDown.
        SshSession session = keys.service.sessions.get(keys.service.sessions.size() - 1);
        opened.add(session);
        return session;
    }

    private static String screen(SshSession session) {
        // Unlike the host tests, this read holds no lock on the emulator and assumes the session
        // is already there.
        return session.emulator.getSelectedText(-1000, 0, session.emulator.rows - 1, session.emulator.columns - 1);
    }

    private static void awaitScreen(SshSession session, String text) throws Exception {
        TestServer.idleUntil("\"" + text + "\" on the screen", 20000, () -> screen(session).contains(text));
    }

    @Test
    public void listsPlainAndVaultKeys() throws Exception {
        keygen("id_plain");
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vault", "KEY".getBytes())));
        KeysActivity keys = openKeys();
        assertEquals(List.of("id_plain", keys.getString(R.string.key_in_vault, "id_vault")), rows(keys));
    }

    @Test
    public void generatesKeyInTerminalSession() throws Exception {
        KeysActivity keys = openKeys();
        // Menu id 1 asks for confirmation. The positive button starts a terminal whose session
        // runs ssh-keygen and asks for the passphrase twice.
        shadowOf(keys).clickMenuItem(1);
        AlertDialog dialog = latestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(TerminalActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
        SshSession session = lastSession(keys);
        awaitScreen(session, "Enter passphrase");
        // Two plain returns give an empty passphrase and its repeat.
        session.writeInput("\r".getBytes());
        awaitScreen(session, "again");
        session.writeInput("\r".getBytes());
        // The wait is on the .pub file, which ssh-keygen writes after the private key.
        TestServer.idleUntil("the key files", 20000, () -> key("id_ed25519.pub").isFile());
        // Pause and resume make the screen scan the folder again and list the new key.
        keysController.pause().resume();
        assertTrue(key("id_ed25519").isFile());
        assertEquals(List.of("id_ed25519"), rows(keys));
    }

    private void importDocument(KeysActivity keys, String document) throws Exception {
        shadowOf(keys).clickMenuItem(2);
        // Menu id 2 must ask the system picker to open a document. The result hands back the
        // provider's URI for the named file.
        Intent picker = shadowOf(keys).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(keys).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.documentUri(document)));
        // The wait matches the dialog by its import title, so an error dialog left from an earlier
        // import is not taken for the nickname prompt.
        TestServer.idleUntil("the nickname dialog", 10000, () -> latestDialog() != null
                && keys.getString(R.string.import_key).equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        AlertDialog dialog = latestDialog();
        // Accepting keeps the proposed nickname, which the mykey case shows to be the document's
        // name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void importsKeyFromDocument() throws Exception {
        File folder = FolderDocumentsProvider.folder();
        TestServer.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", new File(folder, "mykey").getPath());
        // A 70000-byte file must be refused as too large, and a text file as not PEM. Each refusal
        // replaces the nickname dialog with an error.
        Files.write(new File(folder, "big").toPath(), new byte[70000]);
        Files.write(new File(folder, "notpem").toPath(), "just text\n".getBytes());
        KeysActivity keys = openKeys();
        importDocument(keys, "big");
        AlertDialog nickname = latestDialog();
        TestServer.idleUntil("the error", 10000, () -> latestDialog() != nickname);
        assertEquals(keys.getString(R.string.import_failed, keys.getString(R.string.error_too_large)), latestMessage());
        importDocument(keys, "notpem");
        AlertDialog second = latestDialog();
        TestServer.idleUntil("the error", 10000, () -> latestDialog() != second);
        assertEquals(keys.getString(R.string.import_failed, keys.getString(R.string.error_not_pem)), latestMessage());
        importDocument(keys, "mykey");
        TestServer.idleUntil("the imported key", 10000, () -> keys.keyNames.contains("mykey"));
        // The private key is copied byte for byte. Its public half is then derived in a session,
        // recorded below so tearDown ends it.
        assertArrayEquals(Files.readAllBytes(new File(folder, "mykey").toPath()), Files.readAllBytes(key("mykey").toPath()));
        assertTrue(rows(keys).contains("mykey"));
        TestServer.idleUntil("the derived public key", 20000, () -> key("mykey.pub").isFile() && key("mykey.pub").length() > 0);
        lastSession(keys);
    }

    @Test
    public void derivesPublicKey() throws Exception {
        keygen("id_nopub");
        // Keeps only the key body, the second space-separated field, so the check below does not
        // depend on the comment.
        String expected = new String(Files.readAllBytes(key("id_nopub.pub").toPath()), StandardCharsets.UTF_8).split(" ")[1];
        key("id_nopub.pub").delete();
        // id_pass is encrypted, so deriving its public key asks for the passphrase in a terminal
        // session.
        TestServer.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "secret", "-f", key("id_pass").getPath());
        key("id_pass.pub").delete();
        KeysActivity keys = openKeys();
        // A wrong passphrase, then a cancelled terminal: each leaves no file behind, so the list stays.
        chooseAction(keys, "id_pass", R.string.derive_public_key);
        SshSession wrong = lastSession(keys);
        awaitScreen(wrong, "passphrase");
        wrong.writeInput("wrong\r".getBytes());
        // The wrong passphrase makes the derive session exit on its own.
        TestServer.idleUntil("the failed derive", 20000, () -> !wrong.alive);
        chooseAction(keys, "id_pass", R.string.derive_public_key);
        SshSession cancelled = lastSession(keys);
        awaitScreen(cancelled, "passphrase");
        cancelled.terminate();
        TestServer.idleUntil("the cancelled derive", 20000, () -> !cancelled.alive);
        keysController.pause().resume();
        assertEquals(List.of("id_nopub", "id_pass"), rows(keys));
        // Neither failed run leaves a public key file or a .new file, which is why the list still
        // shows both keys.
        assertFalse(key("id_pass.pub").exists() || key("id_pass.pub.new").exists());
        chooseAction(keys, "id_nopub", R.string.derive_public_key);
        lastSession(keys);
        // id_nopub has no passphrase, so its derive needs no input and only the file is awaited.
        TestServer.idleUntil("the public key", 20000, () -> key("id_nopub.pub").length() > 0);
        assertTrue(new String(Files.readAllBytes(key("id_nopub.pub").toPath()), StandardCharsets.UTF_8).contains(expected));
    }

    @Test
    public void showsAndCopiesPublicKey() throws Exception {
        keygen("id_show");
        String pub = new String(Files.readAllBytes(key("id_show.pub").toPath()), StandardCharsets.UTF_8).trim();
        KeysActivity keys = openKeys();
        chooseAction(keys, "id_show", R.string.show_public_key);
        AlertDialog dialog = latestDialog();
        // The dialog's title is the key name and its message is the trimmed public key line.
        assertEquals("id_show", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(pub, latestMessage());
        // The positive button copies the key. The idle runs the copy before the clipboard is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(pub, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    public void sharesPublicKey() throws Exception {
        keygen("id_share");
        String pub = new String(Files.readAllBytes(key("id_share.pub").toPath()), StandardCharsets.UTF_8).trim();
        KeysActivity keys = openKeys();
        chooseAction(keys, "id_share", R.string.share_public_key);
        Intent chooser = shadowOf(keys).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is the public key line.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pub, send.getStringExtra(Intent.EXTRA_TEXT));
        // From here on, unhandled intents throw, so the second share finds no target and shows the
        // no_share toast.
        shadowOf(app).checkActivities(true);
        chooseAction(keys, "id_share", R.string.share_public_key);
        assertEquals(keys.getString(R.string.no_share), ShadowToast.getTextOfLatestToast());
    }

    private static void rename(KeysActivity keys, String from, String to) {
        chooseAction(keys, from, R.string.rename);
        AlertDialog dialog = latestDialog();
        // The dialog's text field is found by walking its view tree, since the helper has no id
        // for it.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(to);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(android.view.View view) {
        // Depth-first search: the view itself, then each child in order. It returns the first
        // EditText found, or null when the tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void renamesPlainAndVaultKeys() throws Exception {
        keygen("id_old");
        // The config names the old key path, so the rename must also rewrite that IdentityFile
        // line.
        TestServer.writeConfig(paths, "Host other\n    IdentityFile " + key("id_old").getPath() + "\n");
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vold", "VAULTKEY".getBytes())));
        KeysActivity keys = openKeys();
        rename(keys, "id_old", "id_new");
        // A plain rename moves both the key and its .pub, leaving no old file behind.
        assertTrue(key("id_new").isFile() && key("id_new.pub").isFile());
        assertFalse(key("id_old").exists() || key("id_old.pub").exists());
        assertTrue(paths.readConfig().contains("IdentityFile " + key("id_new").getPath() + "\n"));
        rename(keys, "id_vold", "id_vnew");
        // A vault rename rewrites the vault, so it waits for the unlock prompt and needs it
        // answered.
        answerPrompt();
        assertEquals(List.of("id_vnew"), vault.listKeyNames());
        // The entry keeps its bytes under the new name.
        assertArrayEquals("VAULTKEY".getBytes(), vault.readEntries(secret(vault), List.of("id_vnew")).get(0));
        assertEquals(List.of("id_new", keys.getString(R.string.key_in_vault, "id_vnew")), rows(keys));
    }

    @Test
    public void deletesKeyWithCompanions() throws Exception {
        keygen("id_del");
        // The -cert.pub and .pub files are companions that must go with their key. id_keep is
        // there to show that other keys stay.
        Files.write(key("id_del-cert.pub").toPath(), "cert".getBytes());
        keygen("id_keep");
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vdel", "KEY".getBytes())));
        Files.write(key("id_vdel.pub").toPath(), "pub".getBytes());
        KeysActivity keys = openKeys();
        for (String name : List.of("id_del", "id_vdel")) {
            chooseAction(keys, name, R.string.delete);
            // The confirmation names the key. The positive button deletes, and the idle lets the
            // deletion finish before the next key is chosen.
            assertEquals(keys.getString(R.string.delete_key, name), latestMessage());
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(key("id_del").exists() || key("id_del.pub").exists() || key("id_del-cert.pub").exists());
        // Deleting a vault key also removes its plain .pub file from keyDir.
        assertFalse(key("id_vdel.pub").exists());
        assertEquals(List.of(), vault.listKeyNames());
        assertEquals(List.of("id_keep"), rows(keys));
    }

    @Test
    public void movesPlainKeysIntoVault() throws Exception {
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_b", "OTHER".getBytes()), new Pair("id_c", "SAME".getBytes())));
        Files.write(key("id_a").toPath(), "KEY A".getBytes());
        Files.write(key("id_b").toPath(), "KEY B".getBytes());
        // id_a is new to the vault. id_b's name is already taken with other bytes, and id_c
        // matches its vault entry exactly.
        Files.write(key("id_c").toPath(), "SAME".getBytes());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // At start the launcher offers to move every plain key, listed by name and joined with
        // commas.
        assertEquals(main.getString(R.string.move_to_vault, "id_a, id_b, id_c"), latestMessage());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPrompt();
        // After unlocking, id_a moves, and id_c's plain file is removed because the vault already
        // holds the same bytes. id_b stays on disk and a message names it.
        assertFalse(key("id_a").exists() || key("id_c").exists());
        assertTrue(key("id_b").exists());
        assertEquals(main.getString(R.string.vault_name_taken, "id_b"), latestMessage());
        Vault read = new Vault(paths);
        assertArrayEquals("KEY A".getBytes(), read.readEntries(secret(read), List.of("id_a")).get(0));
        // The vault keeps its own OTHER bytes for id_b, so the clashing plain file never overwrote
        // it.
        assertArrayEquals("OTHER".getBytes(), read.readEntries(secret(read), List.of("id_b")).get(0));
        // Declined keys stay out of a later offer and of its move.
        Files.write(key("id_plain").toPath(), "PLAIN".getBytes());
        // Resuming checks for plain keys again, so the new id_plain triggers a fresh offer.
        controller.pause().resume();
        assertEquals(main.getString(R.string.move_to_vault, "id_plain"), latestMessage());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Files.write(key("id_again").toPath(), "AGAIN".getBytes());
        controller.pause().resume();
        assertEquals(main.getString(R.string.move_to_vault, "id_again"), latestMessage());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPrompt();
        // id_plain was declined, so it is left out of the later offer, which lists only id_again,
        // and out of that move.
        assertTrue(key("id_plain").exists() && key("id_b").exists());
        List<String> moved = new Vault(paths).listKeyNames();
        assertTrue(moved.toString(), moved.contains("id_again") && !moved.contains("id_plain"));
    }

    /** Short name: the agent socket lies under Robolectric's temp folder, named after the test (108-byte limit). */
    @Test
    public void vaultLogin() throws Exception {
        TestServer.setUp();
        Vault vault = new Vault(paths);
        // The key that TestServer.setUp placed in keyDir goes into the vault and its plain file is
        // deleted, so the login can only use the vault copy.
        vault.addEntries(secret(vault), List.of(new Pair("id_test", Files.readAllBytes(key("id_test").toPath()))));
        key("id_test").delete();
        startMain();
        TestServer.idleUntil("the session service", 10000, () -> main.serviceConnection.service != null);
        shadowOf(main.list).performItemClick(0);
        // The stray-process check runs first and sees this machine's own processes (sshd): keep them.
        assertEquals(main.getString(R.string.strays_title), String.valueOf(shadowOf(latestDialog()).getTitle()));
        assertFalse(ShadowHostBiometricPrompt.isShowing());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        answerPrompt();
        awaitLogin();
        // After login, ssh-add -l reports an empty agent.
        assertEquals(1, agentList());
    }

    /** Short name, as vaultLogin. A vault file that is not a vault: Move, Backup and a host tap say so. */
    @Test
    public void badVault() throws Exception {
        TestServer.setUp();
        // A vault file of plain text makes every vault read fail with the same vault_error text,
        // which names the file's path.
        Files.write(new Vault(paths).file.toPath(), "not a vault".getBytes());
        File backup = new File(FolderDocumentsProvider.folder(), "backup");
        Files.createFile(backup.toPath());
        startMain();
        String error = main.getString(R.string.vault_error, "not a vault file: " + new Vault(paths).file);
        // This first dialog is the start-up offer to move the plain key from TestServer.setUp.
        // Accepting it fails with a toast carrying the error.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(12);
        // Backup (12) to a picked document reports the error in a dialog and deletes the empty
        // document instead of leaving it behind.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.documentUri("backup")));
        assertEquals(error, latestMessage());
        assertFalse(backup.exists());
        AlertDialog backupError = latestDialog();
        TestServer.idleUntil("the session service", 10000, () -> main.serviceConnection.service != null);
        shadowOf(main.list).performItemClick(0);
        // A host tap shows the error again as a new dialog and still logs in, since the plain key
        // stays on disk.
        assertTrue(latestDialog() != backupError);
        assertEquals(error, latestMessage());
        awaitLogin();
    }

    /** The host tap started the terminal, and its session reaches the server's shell. */
    private void awaitLogin() throws Exception {
        Intent terminal = shadowOf(main).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
        SessionService service = main.serviceConnection.service;
        SshSession session = service.sessions.get(service.sessions.size() - 1);
        opened.add(session);
        // The shell must evaluate $((6*7)) to print LOGGED-42, so the text on screen proves a live
        // remote shell.
        session.writeInput("echo LOGGED-$((6*7))\r".getBytes());
        awaitScreen(session, "LOGGED-42");
    }

    /** ssh-add -l's exit code at the app's agent socket: 1 for an empty agent. */
    private int agentList() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("ssh-add", "-l").redirectErrorStream(true);
        // Points ssh-add at the app's socket instead of any agent in the test machine's
        // environment.
        builder.environment().put("SSH_AUTH_SOCK", new File(paths.runtimeDir, "agent.sock").getPath());
        Process process = builder.start();
        // Output is drained before waitFor, so a full pipe cannot block the process.
        process.getInputStream().readAllBytes();
        return process.waitFor();
    }

    /** Short name, as vaultLogin. */
    @Test
    public void screenOff() throws Exception {
        keygen("id_agent");
        startMain();
        TestServer.idleUntil("the session service", 10000, () -> main.serviceConnection.service != null);
        File socket = new File(paths.runtimeDir, "agent.sock");
        // An agent is started at the app's own socket and given a key. Exit 0 from agentList
        // confirms that it holds it.
        TestServer.run("ssh-agent", "-a", socket.getPath());
        ProcessBuilder add = new ProcessBuilder("ssh-add", key("id_agent").getPath()).redirectErrorStream(true);
        add.environment().put("SSH_AUTH_SOCK", socket.getPath());
        Process adding = add.start();
        adding.getInputStream().readAllBytes();
        assertEquals(0, adding.waitFor());
        assertEquals(0, agentList());
        // The screen-off broadcast must make the app empty that agent, which agentList then
        // reports as exit 1.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestServer.idleUntil("an empty agent", 20000, () -> {
            try {
                // The lambda cannot throw checked exceptions, so a failure to run ssh-add becomes
                // an AssertionError.
                return agentList() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void resetsVault() throws Exception {
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_v", "KEY".getBytes())));
        Files.write(key("id_v.pub").toPath(), "pub".getBytes());
        KeysActivity keys = openKeys();
        // Menu id 3 asks to reset the vault. Confirming and idling runs the reset.
        shadowOf(keys).clickMenuItem(3);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // A reset deletes the keystore entry under Vault.ALIAS, the vault file and the vault key's
        // .pub, so the list ends empty.
        assertFalse(store.containsAlias(Vault.ALIAS));
        assertFalse(vault.file.exists() || key("id_v.pub").exists());
        assertEquals(List.of(), rows(keys));
    }

    /** The launcher's Backup (12) or Restore (13) with the document picked and the passphrase typed. */
    private void backupMenu(int item, String document, String passphrase) throws Exception {
        shadowOf(main).clickMenuItem(item);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.documentUri(document)));
        AlertDialog dialog = latestDialog();
        // The passphrase goes into every EditText that shares a parent with the first one found,
        // so a repeat field, when present, holds the same text.
        android.view.ViewGroup layout = (android.view.ViewGroup) findEditText(dialog.getWindow().getDecorView()).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) ((EditText) layout.getChildAt(i)).setText(passphrase);
        }
        // The button only starts the job. Callers then answer the unlock prompt or wait for the
        // result toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void exportsBackup() throws Exception {
        keygen("id_plain");
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vault", "VKEY".getBytes())));
        TestServer.writeConfig(paths, "");
        Files.createFile(new File(FolderDocumentsProvider.folder(), "backup").toPath());
        startMain();
        // The negative button declines the start-up offer to move id_plain, so it is still a plain
        // key when the backup runs.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        backupMenu(12, "backup", "secret words");
        answerPrompt();
        TestServer.idleUntil("the export", 20000, () -> main.getString(R.string.export_done).equals(ShadowToast.getTextOfLatestToast()));
        byte[] data = Files.readAllBytes(new File(FolderDocumentsProvider.folder(), "backup").toPath());
        List<String> names = new ArrayList<>();
        // The backup is decrypted with the same passphrase and parsed, and each entry is read as
        // its type and name.
        for (BackupEntry entry : BackupCrypto.parseEntries(BackupCrypto.decrypt(data, "secret words".toCharArray()))) {
            names.add(entry.type + ":" + entry.name);
        }
        // Entries come in a fixed order: the config, the private keys (plain, then vault), the
        // vault file, then public keys.
        assertEquals(List.of("102:config", "107:id_plain", "107:id_vault", "102:vault", "102:id_plain.pub"), names);
    }

    @Test
    public void cancelledUnlockDeletesUnfinishedBackup() throws Exception {
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vault", "VKEY".getBytes())));
        File backup = new File(FolderDocumentsProvider.folder(), "backup");
        Files.createFile(backup.toPath());
        startMain();
        backupMenu(12, "backup", "secret words");
        TestServer.idleUntil("the biometric prompt", 30000, ShadowHostBiometricPrompt::isShowing);
        // Fails the unlock with a cancel. The backup document, created before the prompt, must be
        // deleted and not left half written.
        ShadowHostBiometricPrompt.fail(10, "Cancelled");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(backup.exists());
    }

    @Test
    public void importsBackup() throws Exception {
        keygen("id_back");
        byte[] keyBytes = Files.readAllBytes(key("id_back").toPath());
        Vault vault = new Vault(paths);
        vault.addEntries(secret(vault), List.of(new Pair("id_vback", "VKEY".getBytes())));
        TestServer.writeConfig(paths, "");
        String config = paths.readConfig();
        Files.createFile(new File(FolderDocumentsProvider.folder(), "backup").toPath());
        // The backup is written directly, with the passphrase right and the current vault secret,
        // so the restore below has a known source.
        BackupCrypto.export(startMain(), paths, vault, "right".toCharArray(), FolderDocumentsProvider.documentUri("backup"), secret(vault));
        // This closes the start-up offer to move id_back into the vault, so the key stays a plain
        // file until it is wiped below.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Every key file, the vault entry and the config are removed, so whatever exists after the
        // restore came from the backup.
        for (File file : paths.keyDir.listFiles()) file.delete();
        vault.removeKey("id_vback");
        paths.config.delete();
        backupMenu(13, "backup", "wrong");
        String wrong = main.getString(R.string.restore_failed, main.getString(R.string.wrong_passphrase));
        // A wrong passphrase fails before any unlock and is reported in a toast.
        TestServer.idleUntil("the wrong passphrase", 30000, () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        backupMenu(13, "backup", "right");
        answerPrompt();
        // The wait is on both the key and the config, since the restore writes several files.
        TestServer.idleUntil("the restored key", 30000, () -> key("id_back").isFile() && paths.config.isFile());
        assertArrayEquals(keyBytes, Files.readAllBytes(key("id_back").toPath()));
        assertTrue(key("id_back.pub").isFile());
        assertEquals(config, paths.readConfig());
        // The restored files match the originals byte for byte, and the vault entry is readable
        // again with the keystore key.
        assertArrayEquals("VKEY".getBytes(), vault.readEntries(secret(vault), List.of("id_vback")).get(0));
    }
}
