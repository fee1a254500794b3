/*
 * Checks the rules beneath the host jobs directly. These cover SshConfigUtils parsing and the
 * SshConfig edits, SshConfigHelper's ssh-backed config check and ProxyJump search, and the
 * editor's refusals and identity controls. The model tests work on strings alone. The check and
 * search tests call VaultPaths.prepare first so the app's folders exist. The editor tests reuse
 * HostJobsTest's start, popup, openEditor and save, so they read and write the same config file
 * MainActivity uses.
 */
package it.ixtaria.rassh;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.HostSettings;
import unnamed.Pair;
import unnamed.SshConfig;
import unnamed.SshConfigHelper;
import unnamed.SshConfigUtils;
import unnamed.VaultPaths;

import static it.ixtaria.rassh.HostJobsTest.config;
import static it.ixtaria.rassh.HostJobsTest.layout;
import static it.ixtaria.rassh.HostJobsTest.openEditor;
import static it.ixtaria.rassh.HostJobsTest.popup;
import static it.ixtaria.rassh.HostJobsTest.save;
import static it.ixtaria.rassh.HostJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the host jobs rest on: the config model, the config check, the jump check, the editor's checks. */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {
    @Test
    public void parseKeepsTextAndListsOnlySinglePlainHosts() {
        // The text mixes comments, a trailing note, a global line before any block, key=value and
        // lower-case keys, a quoted alias, a repeated alias, patterns, Match, Include and
        // negation, to show that none of them change the round trip.
        String text = "# header\nIdentitiesOnly yes\n\nHost alpha # note\n    HostName 10.0.0.1\nhost=beta\n    user bob\n"
                + "Host \"gamma\"\n\nHost alpha\n    Port 99\n\nHost *\n    Compression yes\n\nHost b c\n\nHost web?\n\n"
                + "# about delta\nHost delta\n    Include extra.conf\nMatch host x\n    Port 1\nHost [h]:2\nHost !x\nHost eps\n\n# end\n";
        SshConfig config = SshConfigUtils.parseConfig(text);
        // Parsing keeps every byte, so writing the model back gives exactly the input.
        assertEquals(text, config.toString());
        StringBuilder hosts = new StringBuilder();
        for (Object item : config.getAllHosts()) {
            HostSettings entry = (HostSettings) item;
            hosts.append(entry.name).append('|').append(MainActivity.summary(entry)).append('|').append(entry.other).append('\n');
        }
        // Listed hosts are single plain names taken once, in file order. The second alpha block's
        // Port 99 does not reach the first's summary, and the quotes around gamma are dropped.
        // delta's Include goes into other, and Host *, b c, web?, [h]:2 and !x are left out. beta
        // has no HostName, so its summary is bob@beta.
        assertEquals("alpha|10.0.0.1|[]\nbeta|bob@beta|[]\ngamma|gamma|[]\ndelta|delta|[Include extra.conf]\neps|eps|[]\n", hosts.toString());
    }

    @Test
    public void renameMoveAndRemoveKeepTheRestOfTheConfig() {
        SshConfig config = SshConfigUtils.parseConfig("Host a # note\n  User x\nHost b\nHost a\n  Port 2\n");
        // Every block named a is renamed to z. The first is rewritten from the settings with
        // four-space lines, keeping its trailing note, quoting the IdentityFile path that holds a
        // space, and ending with a blank line. The empty user drops User x. The later a block only
        // gets the new name and keeps its own Port 2 line.
        config.updateHost("a", new HostSettings("z", "h", "", "", "/k/my key", List.of(), List.of(), List.of(), List.of("Compression yes")));
        assertEquals("Host z # note\n    HostName h\n    IdentityFile \"/k/my key\"\n    Compression yes\n\nHost b\nHost z\n  Port 2\n", config.toString());
        String text = "Host a\n\nHost b\n    Port 2\nMatch all\n    Port 3\nHost c\n    Include x\nHost d\n";
        config = SshConfigUtils.parseConfig(text);
        // Both moves return false and leave the text alone: d cannot be moved above c's block, and
        // c itself holds an Include.
        assertFalse(config.moveHostEntry("d", 0));
        assertFalse(config.moveHostEntry("c", 3));
        assertEquals(text, config.toString());
        config = SshConfigUtils.parseConfig("Host a\n\nHost b\n    Port 2\n");
        assertTrue(config.moveHostEntry("b", 0));
        // A successful move swaps the whole blocks. The moved block, which had no blank line after
        // it, gets one as a separator, and a keeps its own.
        assertEquals("Host b\n    Port 2\n\nHost a\n\n", config.toString());
        config = SshConfigUtils.parseConfig("Host a\nHost b\nHost a\n  Port 2\n");
        config.removeHost("a");
        // removeHost drops every block with that alias, including the repeated one with Port 2.
        assertEquals("Host b\n", config.toString());
    }

    @Test
    public void configCheckBlamesOnlyNewErrors() throws Exception {
        VaultPaths paths = new VaultPaths(RuntimeEnvironment.getApplication());
        paths.prepare();
        String baseline = "Host alpha\n    HostName a\n    Port 22\n\nHost beta\n    HostName b%z\n";
        String edited = "Host alpha\n    HostName a\n    Port 23\n\nHost beta\n    HostName b%z\n";
        // The check probes every listed alias plus unlisted.invalid, a name no block matches, so
        // settings that reach only unlisted hosts are checked too.
        List hosts = SshConfigHelper.validHostPatterns(SshConfigUtils.parseConfig(edited), List.of("alpha"));
        assertEquals(List.of("alpha", "beta", "unlisted.invalid"), hosts);
        // beta's b%z error is already in the baseline, so an edit to alpha alone is not blamed for
        // it and the check returns null.
        assertNull(SshConfigHelper.runConfigCheck(paths, edited, hosts, baseline, List.of("alpha")));
        String global = edited + "\nHost *\n    HostName x%z\n";
        // The new Host * block adds an error that shows only for the probe name, so the refusal's
        // first element is unlisted.invalid.
        Pair refused = SshConfigHelper.runConfigCheck(paths, global, hosts, baseline, List.of("alpha"));
        assertEquals("unlisted.invalid", refused.first);
        String message = SshConfigHelper.describeConfigResult(RuntimeEnvironment.getApplication(), refused);
        // The message for the probe speaks of hosts without a block of their own, and it carries
        // ssh's own text about %z.
        assertTrue(message, message.startsWith("ssh refuses the config for hosts without a block of their own:\n"));
        assertTrue(message, message.contains("unknown key %z"));
        // The check leaves nothing behind in the temp folder.
        assertEquals(0, paths.tempDir.list().length);
    }

    @Test
    public void jumpCheckFindsEveryFormOfProxyJump() throws Exception {
        VaultPaths paths = new VaultPaths(RuntimeEnvironment.getApplication());
        paths.prepare();
        String text = "Host alpha\n\nHost beta\n    ProxyJump ssh://bob@alpha:2222\n\nHost *.corp\n    ProxyJump alpha\n\n"
                + "Host gamma\n    ProxyJump ${JUMP}\n\nHost delta\n    ProxyJump beta\n\nHost eps\n    ProxyJump alphabet\n\n"
                + "Host zeta\n    ProxyJump x,alpha.example.org\n";
        // The search finds hosts that jump through alpha in URL form with user and port, in a
        // pattern block, behind ${JUMP}, and as one hop of a list. It skips delta, which jumps
        // only through beta, and eps, whose alphabet merely starts with alpha. The pattern block
        // *.corp comes last, after the plain names in file order.
        assertEquals(List.of("beta", "gamma", "zeta", "*.corp"), SshConfigHelper.hostsJumpingThrough(paths, text, "alpha"));
    }

    @Test
    public void editorRefusesBadNamesAndValues() throws Exception {
        String text = "Host alpha\n\nHost beta gamma\n";
        MainActivity main = start(text);
        popup(main, 0, 5);
        HostActivity edit = openEditor(main);
        // Each pair is an alias and a hostname that must be refused: a wildcard, a leading dash, a
        // user part before a dashed host, BETA clashing with an alias of the two-name block by
        // case, and a hostname that starts with a dash.
        String[][] cases = {{"web*", ""}, {"-x", ""}, {"u@-x", ""}, {"BETA", ""}, {"alpha", "-oProxyCommand=x"}};
        for (String[] c : cases) {
            // Errors are cleared first, so the assert sees only the error this case sets.
            edit.alias.setError(null);
            edit.hostName.setError(null);
            edit.alias.setText(c[0]);
            edit.hostName.setText(c[1]);
            edit.save();
            // A refusal is made in the editor itself: busy stays false, so no ssh check has
            // started, and an error sits on one of the two fields.
            assertFalse(c[0], edit.busy);
            assertTrue(c[0], edit.alias.getError() != null || edit.hostName.getError() != null);
        }
        // No case reaches a dialog or touches the file.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(text, config(main));
    }

    @Test
    public void identityAndIdentitiesOnly() throws Exception {
        VaultPaths paths = new VaultPaths(RuntimeEnvironment.getApplication());
        // Key files in keyDir are what the identity spinner offers. The .pub companion is written
        // beside the key, and each file holds one byte.
        paths.keyDir.mkdirs();
        File key = new File(paths.keyDir, "id_a");
        Files.write(key.toPath(), new byte[]{1});
        Files.write(new File(paths.keyDir, "id_a.pub").toPath(), new byte[]{1});
        MainActivity main = start("Host alpha\n    IdentityFile " + key + "\n    IdentitiesOnly yes\n");
        popup(main, 0, 5);
        HostActivity edit = openEditor(main);
        // The IdentityFile path is shown by its file name, and IdentitiesOnly yes checks the box
        // and enables it. Neither line is repeated in the free text of other.
        assertEquals("id_a", edit.identity.getSelectedItem());
        assertTrue(edit.only.isChecked() && edit.only.isEnabled());
        assertEquals("", edit.other.getText().toString());
        // Index 0 is the no-identity choice. layout idles so the spinner's listener runs, which
        // unchecks and disables the box.
        edit.identity.setSelection(0);
        layout(edit);
        assertFalse(edit.only.isChecked() || edit.only.isEnabled());
        save(edit);
        // Saving without an identity drops both the IdentityFile and IdentitiesOnly lines, leaving
        // the bare block with its blank line.
        assertEquals("Host alpha\n\n", config(main));
        popup(main, 0, 5);
        HostActivity again = openEditor(main);
        // Index 1 picks id_a again. The box can be checked only once the listener has enabled it,
        // and saving writes both lines back with the full path.
        again.identity.setSelection(1);
        layout(again);
        again.only.setChecked(true);
        save(again);
        assertEquals("Host alpha\n    IdentityFile " + key + "\n    IdentitiesOnly yes\n\n", config(main));
    }
}
