/*
 * Drives the host list and the host editor the way a user would. Each test writes an ssh config
 * through start, launches MainActivity from the package's launch intent, acts through rows,
 * popups, menus and dialogs, and then compares the config file's text and the rows shown. The
 * helpers share the main looper. layout and click idle it so posted work runs before an assert.
 * dialogAfter and save poll through TestServer.idleUntil for work that finishes off the main
 * thread. An editor is reached only through the intent MainActivity started, so the click that
 * starts it must come before openEditor.
 */
package it.ixtaria.rassh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.SshSession;
import unnamed.TerminalEmulator;
import unnamed.VaultPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the host list and the host editor, each from the launcher's MainActivity on. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    /**
     * Limit handed to every TestServer.idleUntil wait in this class, for ssh -G runs, config
     * checks and dialogs that appear late.
     */
    private static final long WAIT = 30_000;

    /** Writes the app's config, then starts the manifest's launcher activity and lays it out. */
    static MainActivity start(String config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VaultPaths paths = new VaultPaths(app);
        // A null config leaves the file on disk as it is, such as the one TestServer.writeConfig
        // wrote. mkdirs covers a fresh app whose config folder does not exist yet.
        if (config != null) {
            paths.config.getParentFile().mkdirs();
            Files.write(paths.config.toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves that the manifest's launcher entry is MainActivity, so every job starts where a
        // user's tap would.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume. visible attaches the window, without which the list
        // could not be measured below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        layout(main);
        return main;
    }

    /**
     * Idles first so posted adapter updates land, then forces a measure and layout at a fixed 480
     * by 1600 pixels. That pass makes the ListView create its row children, which rows, popup and
     * drag read through getChildAt.
     */
    static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    static String config(MainActivity main) throws Exception {
        // Reads the very file the activity writes, through its own paths, so the assert sees what
        // the app saved.
        return new String(Files.readAllBytes(main.paths.config.toPath()), StandardCharsets.UTF_8);
    }

    /** The rows the list shows, "title|summary" each. */
    static String rows(MainActivity main) {
        // Lays out again so rows made after an adapter change are read. Only rows that fit in the
        // 1600-pixel height are counted, which holds the few hosts used here.
        layout(main);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < main.list.getChildCount(); i++) {
            View row = main.list.getChildAt(i);
            // Each row must carry the two-line ids text1 and text2. A row without them throws here
            // instead of giving a wrong string.
            sb.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('|')
                .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return sb.toString();
    }

    static AlertDialog dialogAfter(android.app.Dialog before) throws Exception {
        // The new dialog must differ from the one seen before the action and must not be null, so
        // a dialog left from an earlier step is never taken for the new one. Callers pass null
        // when no dialog existed.
        TestServer.idleUntil("a dialog", WAIT, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        // The cast fails the test if the new dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's handler, and anything it posts, has run before the caller checks
        // files or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text null instead of throwing, so the
        // assert that follows reports it.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Long-presses the host's row and picks the popup item. */
    static void popup(MainActivity main, int position, int item) {
        View row = main.list.getChildAt(position);
        // The long click must be handled, which here means the row's popup was built. The item is
        // then chosen by id on the latest popup, and performIdentifierAction returns false for an
        // id the menu lacks.
        assertTrue(row.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().performIdentifierAction(item, 0));
    }

    static HostActivity openEditor(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each openEditor needs
        // its own fresh start from MainActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HostActivity.class, intent).setup().visible().get();
    }

    static void save(HostActivity host) throws Exception {
        // Selects menu id 1 and requires it to be handled. The save's config check finishes off
        // the main thread, so the wait lasts until busy clears. The caller then reads either a
        // refusal dialog or a finished editor.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(1)));
        TestServer.idleUntil("the config check", WAIT, () -> !host.busy);
    }

    @Test
    public void listsPlainHostsWithSummary() throws Exception {
        MainActivity main = start("# mine\nHost alpha\n    HostName 10.0.0.1\n    User bob\n    Port 2200\n\n"
                + "Host *\n    Compression yes\n\nHost b c\n\nHost web?\n\nMatch user x\n\nHost beta\n");
        assertEquals("alpha|bob@10.0.0.1:2200\nbeta|beta\n", rows(main));
    }

    @Test
    public void tapOpensSessionThroughSshd() throws Exception {
        VaultPaths paths = TestServer.setUp();
        // The remote command prints rassh-42 only if a shell works out $((6*7)), so the text on
        // screen proves the command ran on the server and is not the config echoed back. The sleep
        // keeps the session open while the screen is polled.
        TestServer.writeConfig(paths, "    RequestTTY yes\n    RemoteCommand echo rassh-$((6*7)); sleep 20\n");
        MainActivity main = start(null);
        // A tap before the session service binds would have no service to open the session in, so
        // the test waits for the connection first.
        TestServer.idleUntil("the service", WAIT, () -> main.serviceConnection.service != null);
        main.list.performItemClick(main.list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, intent).setup().visible().get();
        TestServer.idleUntil("the remote output", WAIT, () -> screen(terminal.session).contains("rassh-42"));
        // The host is the last argument of the session's command line, and it must be the name
        // TestServer configured.
        assertEquals(TestServer.HOST, terminal.session.args.get(terminal.session.args.size() - 1));
    }

    static String screen(SshSession session) {
        // A null session reads as empty, so idleUntil can poll before the terminal has created its
        // session.
        if (session == null) return "";
        TerminalEmulator emulator = session.emulator;
        // The read holds the emulator's monitor while it asks for the whole span of text.
        synchronized (emulator) {
            return emulator.getSelectedText(-10000, 0, emulator.rows - 1, emulator.columns - 1);
        }
    }

    @Test
    public void addHostWritesBlock() throws Exception {
        MainActivity main = start("Host alpha\n    HostName 10.0.0.1\n\nMatch all\n    Compression yes\n");
        // Menu id 1 on the launcher opens an empty editor. A valid save then finishes it and adds
        // a block.
        shadowOf(main).clickMenuItem(1);
        HostActivity add = openEditor(main);
        add.alias.setText("gamma");
        add.hostName.setText("10.0.0.3");
        add.user.setText("carol");
        save(add);
        assertTrue(add.isFinishing());
        // The new block goes after alpha and before the Match block, with blank lines kept between
        // blocks. The empty port field writes no Port line, and the Match block's text is left
        // untouched.
        assertEquals("Host alpha\n    HostName 10.0.0.1\n\nHost gamma\n    HostName 10.0.0.3\n    User carol\n\n"
                + "Match all\n    Compression yes\n", config(main));
        // The test never resumes MainActivity, so update is called directly to rebuild the rows
        // from the file.
        main.update();
        assertTrue(rows(main).contains("gamma|carol@10.0.0.3\n"));
    }

    @Test
    public void editUsesSshDefaultsRefusesBadValueWritesGood() throws Exception {
        String before = "Host alpha\n    HostName 10.0.0.1\n    Compression no\n\nHost *\n    ForwardAgent yes\n";
        MainActivity main = start(before);
        // Popup item 5 on row 0 is the one the test expects to open alpha's editor.
        popup(main, 0, 5);
        HostActivity edit = openEditor(main);
        // The first entry of each choice list starts as the plain default label and is replaced
        // once ssh -G reports the resolved values. A change in list 0 signals that the run is
        // done.
        TestServer.idleUntil("the ssh -G defaults", WAIT, () -> !edit.choiceLists.get(0).get(0).equals(edit.getString(R.string.choice_default)));
        StringBuilder firsts = new StringBuilder();
        for (int i = 0; i < edit.spinners.size(); i++) {
            firsts.append(edit.spinners.get(i).getAdapter().getItem(0)).append(';');
        }
        // The defaults are ssh's resolved values, so ForwardAgent yes from Host * shows as a
        // default. The block's own Compression no is both the default label and the selected item.
        assertEquals("Default (no);Default (yes);Default (ask);Default (auto);", firsts.toString());
        assertEquals("no", edit.spinners.get(0).getSelectedItem());
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        edit.port.setText("abc");
        save(edit);
        AlertDialog refusal = dialogAfter(none);
        assertTrue(message(refusal), message(refusal).startsWith("ssh refuses the config for alpha:\nconfig line 3: "));
        assertEquals(before, config(main));
        assertFalse(edit.isFinishing());
        edit.port.setText("2201");
        // Index 2 of the fourth spinner turns into the RequestTTY no line seen below.
        edit.spinners.get(3).setSelection(2);
        save(edit);
        assertTrue(edit.isFinishing());
        // Port is written before the existing Compression line and RequestTTY after it, so lines
        // land in a fixed key order instead of being appended. The Host * block is left as it was.
        assertEquals("Host alpha\n    HostName 10.0.0.1\n    Port 2201\n    Compression no\n    RequestTTY no\n\nHost *\n    ForwardAgent yes\n", config(main));
        // HostName b%z makes ssh -G fail, so the defaults never arrive and the lists keep the
        // plain default label.
        MainActivity broken = start("Host beta\n    HostName b%z\n");
        popup(broken, 0, 5);
        HostActivity refused = openEditor(broken);
        // Polls until no thread named ssh-defaults is alive, then idles the looper so anything
        // that thread posted has run before the label is read.
        TestServer.idleUntil("ssh -G to fail", WAIT, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ssh-defaults")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refused.getString(R.string.choice_default), refused.choiceLists.get(0).get(0));
    }

    @Test
    public void renameUpdatesProxyJumpUsers() throws Exception {
        // ProxyJump appears in user@host:port form, in URL form and inside a comma list. All three
        // must follow a rename of alpha.
        MainActivity main = start("Host alpha\n    HostName 10.0.0.1\n\nHost beta\n    ProxyJump bob@alpha:2222\n\nHost delta\n    ProxyJump beta,ssh://alpha\n");
        popup(main, 0, 5);
        HostActivity edit = openEditor(main);
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        edit.alias.setText("omega");
        save(edit);
        AlertDialog prompt = dialogAfter(none);
        // The prompt names the alias and every host that jumps through the old one, joined with a
        // comma and a space.
        assertEquals(edit.getString(R.string.jump_rename, "omega", "beta, delta"), message(prompt));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Host omega\n    HostName 10.0.0.1\n\nHost beta\n    ProxyJump bob@omega:2222\n\nHost delta\n    ProxyJump beta,ssh://omega\n",
                config(main));
    }

    @Test
    public void deleteNamesJumpingHosts() throws Exception {
        // Deleting alpha warns that beta jumps through it. Confirming removes only alpha's block,
        // and beta's ProxyJump alpha line is left as written.
        MainActivity main = start("Host alpha\n    HostName 10.0.0.1\n\nHost beta\n    ProxyJump alpha\n\nHost gamma\n");
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        popup(main, 0, 6);
        AlertDialog prompt = dialogAfter(none);
        assertEquals(main.getString(R.string.jump_delete, "alpha", "beta"), message(prompt));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Host beta\n    ProxyJump alpha\n\nHost gamma\n", config(main));
        // The rows follow the removal without an update call.
        assertEquals("beta|beta\ngamma|gamma\n", rows(main));
    }

    /** Long-presses a row, then drags it to the row at toRow. */
    static void drag(MainActivity main, int from, int toRow) {
        ListView list = main.list;
        View row = list.getChildAt(from);
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        View target = list.getChildAt(toRow);
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long click must be handled, or no drag would start and the moves below would scroll
        // instead.
        assertTrue(row.performLongClick());
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / steps, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
        // Idles so the drop's config write and list refresh run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragReordersAndRefusesPastInclude() throws Exception {
        MainActivity main = start("Host alpha\n    HostName 10.0.0.1\n\nHost beta\n\nHost gamma\n    Include other\n\nHost delta\n");
        drag(main, 0, 1);
        // Dropping alpha onto beta's row moves alpha's whole block, with its HostName line and
        // blank separator, below beta.
        assertEquals("Host beta\n\nHost alpha\n    HostName 10.0.0.1\n\nHost gamma\n    Include other\n\nHost delta\n", config(main));
        assertEquals("beta|beta\nalpha|10.0.0.1\ngamma|gamma\ndelta|delta\n", rows(main));
        String moved = config(main);
        // Dragging delta to the top would carry it past gamma, whose block holds an Include.
        drag(main, 3, 0);
        // The move is refused: the file stays byte for byte, a toast names delta, and the rows
        // keep their order.
        assertEquals(moved, config(main));
        assertEquals(main.getString(R.string.move_refused, "delta"), ShadowToast.getTextOfLatestToast());
        assertEquals("beta|beta\nalpha|10.0.0.1\ngamma|gamma\ndelta|delta\n", rows(main));
    }

    @Test
    public void aboutShowsSshVersionAndLicences() throws Exception {
        MainActivity main = start("");
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        // Menu id 10 opens the about dialog. Its text must hold the ssh version banner and the
        // licence file's Upstream-Name field.
        shadowOf(main).clickMenuItem(10);
        AlertDialog about = dialogAfter(none);
        String text = message(about);
        assertTrue(text, text.contains("OpenSSH_"));
        assertTrue(text, text.contains("Upstream-Name: OpenSSH"));
    }

    @Test
    public void popupItemsCheckJumpsAndAbout() throws Exception {
        MainActivity main = start("Host alpha\n\nHost beta\n    ProxyJump alpha\n");
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        // Popup item 7 shows the same jump warning that delete shows, naming beta as the host that
        // jumps through alpha.
        popup(main, 0, 7);
        AlertDialog check = dialogAfter(none);
        assertEquals(main.getString(R.string.jump_delete, "alpha", "beta"), message(check));
        // Popup item 8 on beta shows an about text that starts with the alias, a blank line, and
        // then the ssh version.
        popup(main, 1, 8);
        AlertDialog about = dialogAfter(check);
        assertTrue(message(about), message(about).startsWith("beta\n\nOpenSSH_"));
    }

    @Test
    public void linksSendIntentsOrSayNoBrowser() throws Exception {
        MainActivity main = start("");
        // Menu id 4 shows a dialog whose positive button asks for all-files access, sent as a
        // settings intent aimed at this package.
        shadowOf(main).clickMenuItem(4);
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        click(storage, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getData().toString());
        shadowOf(main).clickMenuItem(10);
        AlertDialog about = dialogAfter(storage);
        // The about dialog's neutral button opens the privacy page as an ACTION_VIEW intent.
        click(about, DialogInterface.BUTTON_NEUTRAL);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://docs.example/app/PRIVACY.md", privacy.getDataString());
        // Nothing handles either intent: a toast for the settings, a message for the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(about, DialogInterface.BUTTON_NEUTRAL);
        // The no-browser message must be a new dialog, distinct from the about dialog still on
        // record.
        AlertDialog noBrowser = dialogAfter(about);
        assertEquals(main.getString(R.string.no_browser, "https://docs.example/app/PRIVACY.md"), message(noBrowser));
        shadowOf(main).clickMenuItem(4);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.no_storage_settings), ShadowToast.getTextOfLatestToast());
        // Both starts failed, so the shadow recorded no started intent.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
