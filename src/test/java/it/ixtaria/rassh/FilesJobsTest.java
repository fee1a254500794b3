/*
 * Drives the files screen end to end under Robolectric. Each case starts the launcher, opens a
 * host's popup and picks item 11 to start FilesActivity against the sshd that TestServer.setUp
 * prepares. From there it acts only through menus, taps, long presses, dialogs and the registered
 * back callback. Each case works in its own temporary folder under the user's home, which prepare
 * creates and clean deletes, so remote results can be checked on disk. Screen state is read back
 * from the adapter's labels, the path and status views, the action mode and the latest toast. The
 * last case calls FilesActivity.sortEntries directly on hand-built ListItems.
 */
package it.ixtaria.rassh;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FileStat;
import unnamed.ListItem;
import unnamed.Pair;
import unnamed.PairListAdapter;
import unnamed.SftpEntry;
import unnamed.SshSession;
import unnamed.VaultPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The files screen's jobs, each from the launcher and host popup item 11 over the stubs' sshd. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    /**
     * Upper bound in milliseconds for every TestServer.idleUntil wait on remote work: 30 000 is 30
     * seconds.
     */
    private static final long WAIT = 30_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private VaultPaths paths;
    /**
     * Kept so clean can finish and destroy the screen. It stays null when no case opened one, and
     * a case that tears the screen down itself sets it back to null.
     */
    private ActivityController<FilesActivity> files;
    /** A fresh folder in the sshd user's home. */
    private File dir;

    /**
     * Runs before each case. The VaultPaths from setUp are kept for the case that appends a host
     * to the ssh config. The folder is made under user.home so it appears in the home listing.
     */
    @Before
    public void prepare() throws Exception {
        paths = TestServer.setUp();
        dir = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "files-jobs-").toFile();
    }

    @After
    public void clean() throws Exception {
        // finish comes before the lifecycle is walked down, so the activity is destroyed as a
        // finishing one.
        if (files != null) {
            files.get().finish();
            files.pause().stop().destroy();
        }
        // Files.walk yields each folder before its contents. Reverse path order puts the deepest
        // paths first, so every folder is empty by the time it is deleted. The try-with-resources
        // closes the walk's directory handles.
        try (Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Starts the launcher, picks item 11 of the host's popup and opens the files screen it starts. */
    private FilesActivity open(int row) throws Exception {
        // The launch intent the package manager resolves for the app, so MainActivity starts as it
        // would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Waits until the list has a row at the index and the service is bound, both before any
        // popup is opened.
        TestServer.idleUntil("host list", WAIT, () -> main.list.getCount() > row && main.serviceConnection.service != null);
        // Lays the launcher out so its rows have sizes and positions before the popup is opened on
        // one.
        HostJobsTest.layout(main);
        HostJobsTest.popup(main, row, 11);
        // The popup item only starts an intent. The shadow hands it back, its target class is
        // checked, and the screen is then built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), intent.getComponent().getClassName());
        // Turned on before the activity is built, so the screen registers its back callbacks with
        // the window's dispatcher, where back() finds them.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // setup runs create, start and resume. The controller goes into files so clean can end it.
        files = Robolectric.buildActivity(FilesActivity.class, intent).setup().visible();
        return files.get();
    }

    /** Opens the files screen on host "sshd" and goes to the test's folder through "Go to". */
    private FilesActivity openDir() throws Exception {
        FilesActivity activity = open(0);
        // homePath is set once the first home listing has returned; Go to is used only after that.
        TestServer.idleUntil("the home listing", WAIT, () -> activity.homePath != null);
        goTo(activity, dir.getPath());
        TestServer.idleUntil("the folder", WAIT, () -> dir.getPath().equals(activity.currentPath));
        return activity;
    }

    /**
     * Options item 6 opens the Go to dialog. The path goes into its only EditText and the positive
     * button submits it. The listing arrives later, so callers wait on currentPath.
     */
    private static void goTo(FilesActivity activity, String path) throws Exception {
        AlertDialog dialog = menu(activity, 6);
        input(dialog).setText(path);
        HostJobsTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks an item of the screen's options menu and returns the dialog it opens, if any. */
    private static AlertDialog menu(FilesActivity activity, int item) {
        // The newest dialog is noted first so a new one can be told apart by identity. Items that
        // open no dialog, such as refresh, give null.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(item);
        // Idling the main looper runs whatever the item posted before the newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog() != before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    static EditText input(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Depth-first search in child order, the root included. It returns the first view of the type,
     * or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row with the label. */
    private static void tap(FilesActivity activity, String label) {
        // A label's index in rows equals its adapter position, because rows walks the adapter's
        // items in order. Labels keep their trailing "/" for folders and "@" for links, so callers
        // pass them that way.
        int position = java.util.Arrays.asList(rows(activity).split("\n")).indexOf(label);
        assertTrue(label + " in\n" + rows(activity), position >= 0);
        // Clicks by position, using the position as the id too, with no row view.
        activity.fileList.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row, then the entry's menu item (0 download, 1 rename, 2 delete); returns the next dialog. */
    private static AlertDialog entryMenu(FilesActivity activity, String label, int item) throws Exception {
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        tap(activity, label);
        AlertDialog menu = HostJobsTest.dialogAfter(none);
        // Items are 0 download, 1 rename, 2 delete. The dialog returned is the first one newer
        // than the menu, such as the rename input or the delete confirmation.
        shadowOf(menu).clickOnItem(item);
        return HostJobsTest.dialogAfter(menu);
    }

    /** The system's back gesture: the top back callback the screen registered. */
    private static void back(FilesActivity activity) {
        // Goes through the decor view's dispatcher, so it reaches whichever callback the screen
        // registered last. Depending on state, that callback ends selection mode, goes up a folder
        // or leaves at home.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on the row, which starts the selection mode. */
    private static void longPress(FilesActivity activity, int position) {
        // Layout first, so the list has child views with real positions and sizes.
        HostJobsTest.layout(activity);
        // Child indexes count from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        View row = activity.fileList.getChildAt(position - activity.fileList.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch lands at the row's centre in window coordinates.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper runs one simulated second while the finger is down, so the long-press timeout
        // fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Same down time and the same point, 1000 ms later, so it ends the same gesture without
        // any move.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a missing toast into "null", so comparisons with equals never throw.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The labels the list shows, one a line. */
    static String rows(FilesActivity activity) {
        // Each label ends with a newline, so whole listings compare exactly, for example
        // "sub/\nlink@\n". An empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Object item : ((PairListAdapter) activity.adapterHolder.get()).items) {
            sb.append(((Pair) item).first).append('\n');
        }
        return sb.toString();
    }

    /**
     * Uses the platform default charset; every text written here is ASCII.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void opensAndListsHome() throws Exception {
        write(new File(dir, "seen.txt"), "x");
        FilesActivity activity = open(0);
        // Waits until the home listing shows the case folder as "name/". Then the home path is
        // checked against user.home, the path view against homePath, the terminal as hidden after
        // a connect without prompts, and the title against the host.
        TestServer.idleUntil("the home listing", WAIT, () -> rows(activity).contains(dir.getName() + "/\n"));
        assertEquals(System.getProperty("user.home"), activity.homePath);
        assertEquals(activity.homePath, activity.pathView.getText().toString());
        assertEquals(View.GONE, activity.terminal.getVisibility());
        assertEquals("Files on sshd", activity.getActionBar().getTitle());
    }

    @Test
    public void opensFolderFollowsLinkGoesUpAndLeaves() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        write(new File(sub, "inner.txt"), "x");
        Files.createSymbolicLink(new File(dir, "link").toPath(), sub.toPath());
        FilesActivity activity = open(0);
        TestServer.idleUntil("the home listing", WAIT, () -> rows(activity).contains(dir.getName() + "/\n"));
        tap(activity, dir.getName() + "/");
        TestServer.idleUntil("the folder", WAIT, () -> dir.getPath().equals(activity.currentPath));
        // The real folder is listed before the link. The link's label gets "@" and the folder's
        // gets "/".
        assertEquals("sub/\nlink@\n", rows(activity));
        tap(activity, "sub/");
        TestServer.idleUntil("sub", WAIT, () -> sub.getPath().equals(activity.currentPath));
        assertEquals("inner.txt\n", rows(activity));
        back(activity);
        TestServer.idleUntil("up to the folder", WAIT, () -> dir.getPath().equals(activity.currentPath));
        tap(activity, "link@");
        // Tapping the link opens its target: the wait checks only the rows, which become the
        // linked folder's single file.
        TestServer.idleUntil("the link's folder", WAIT, () -> rows(activity).equals("inner.txt\n"));
        back(activity);
        TestServer.idleUntil("up again", WAIT, () -> dir.getPath().equals(activity.currentPath));
        back(activity);
        // Back went up from the link's target to the folder, then from the folder to home.
        TestServer.idleUntil("home", WAIT, () -> activity.homePath.equals(activity.currentPath));
        assertFalse(activity.isFinishing());
        back(activity);
        // Only at home does back leave the screen instead of going up.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goesToTypedPathAndReportsMissingOne() throws Exception {
        write(new File(dir, "here.txt"), "x");
        FilesActivity activity = openDir();
        assertEquals("here.txt\n", rows(activity));
        assertEquals(dir.getPath(), activity.pathView.getText().toString());
        String missing = dir.getPath() + "/missing";
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        // Tapping the path view opens the same Go to dialog, prefilled with the current path.
        activity.pathView.performClick();
        AlertDialog dialog = HostJobsTest.dialogAfter(none);
        assertEquals(dir.getPath(), input(dialog).getText().toString());
        input(dialog).setText(missing);
        HostJobsTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A failed listing still moves currentPath, and the path view, to the typed path. The
        // error shows in the status view and a toast, and the list is emptied.
        TestServer.idleUntil("the error", WAIT, () -> missing.equals(activity.currentPath));
        assertEquals("Failed: No such file", activity.statusView.getText().toString());
        assertEquals("Failed: No such file", toast());
        assertEquals(missing, activity.pathView.getText().toString());
        assertEquals("", rows(activity));
    }

    @Test
    public void refreshesSortsAndShowsHidden() throws Exception {
        // Sizes are b.txt 10 bytes, A.txt 1 and later c.txt 5. The times set below make A the
        // newest, c the middle and b the oldest.
        write(new File(dir, "b.txt"), "0123456789");
        write(new File(dir, "A.txt"), "0");
        write(new File(dir, ".hidden"), "0");
        new File(dir, "z").mkdir();
        new File(dir, "b.txt").setLastModified(1_600_000_000_000L);
        new File(dir, "A.txt").setLastModified(1_700_000_000_000L);
        FilesActivity activity = openDir();
        // Order 0 puts the folder first, then names ignoring case, and leaves out .hidden.
        assertEquals("z/\nA.txt\nb.txt\n", rows(activity));
        write(new File(dir, "c.txt"), "01234");
        new File(dir, "c.txt").setLastModified(1_650_000_000_000L);
        // Item 3 refreshes, picking up c.txt, which was written after the first listing.
        menu(activity, 3);
        TestServer.idleUntil("the refresh", WAIT, () -> rows(activity).contains("c.txt"));
        assertEquals("z/\nA.txt\nb.txt\nc.txt\n", rows(activity));
        sort(activity, 1);
        // Order 1 sorts by size, largest first: b 10, c 5, A 1, with the folder still on top.
        TestServer.idleUntil("by size", WAIT, () -> rows(activity).equals("z/\nb.txt\nc.txt\nA.txt\n"));
        sort(activity, 2);
        // Order 2 sorts by modification time, newest first: A, then c, then b.
        TestServer.idleUntil("by time", WAIT, () -> rows(activity).equals("z/\nA.txt\nc.txt\nb.txt\n"));
        sort(activity, 0);
        // Back to name order, then item 7 shows hidden files. ".hidden" sorts before A because '.'
        // comes before letters.
        menu(activity, 7);
        TestServer.idleUntil("hidden shown", WAIT, () -> rows(activity).equals("z/\n.hidden\nA.txt\nb.txt\nc.txt\n"));
    }

    private static void sort(FilesActivity activity, int order) {
        // Item 8 opens the sort choices. Clicking a row picks the order, and the dialog must close
        // by itself.
        AlertDialog dialog = menu(activity, 8);
        shadowOf(dialog).clickOnItem(order);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selectsSeveralThenAll() throws Exception {
        for (String name : new String[] {"a", "b", "c", "d"}) write(new File(dir, name), name);
        FilesActivity activity = openDir();
        // A long press on row 0 starts the action mode with one entry checked. Menu item 1 is
        // visible only while exactly one entry is selected.
        longPress(activity, 0);
        ActionMode mode = activity.actionMode;
        assertNotNull(mode);
        assertEquals("1 selected", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(1).isVisible());
        activity.fileList.performItemClick(null, 2, 2);
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(1).isVisible());
        // Action 3 selects all four rows, and the title counts them.
        assertTrue(mode.getMenu().performIdentifierAction(3, 0));
        assertEquals("4 selected", mode.getTitle().toString());
        assertEquals(4, activity.fileList.getCheckedItemCount());
        // Back ends the mode and clears the checks, without going up a folder or leaving.
        back(activity);
        assertNull(activity.actionMode);
        assertEquals(0, activity.fileList.getCheckedItemCount());
        assertEquals(dir.getPath(), activity.currentPath);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void makesFolderAndRefusesExistingName() throws Exception {
        FilesActivity activity = openDir();
        // Item 2 opens the new-folder dialog.
        AlertDialog dialog = menu(activity, 2);
        input(dialog).setText("..");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ".." is refused with an error on the field, and the dialog stays open for another name.
        assertEquals("Not a valid name", String.valueOf(input(dialog).getError()));
        assertTrue(dialog.isShowing());
        // Surrounding spaces are dropped, so the folder is named "made".
        input(dialog).setText(" made ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil("the new folder", WAIT, () -> rows(activity).equals("made/\n"));
        assertTrue(new File(dir, "made").isDirectory());
        dialog = menu(activity, 2);
        input(dialog).setText("made");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same name again is refused with a toast that names it.
        TestServer.idleUntil("the refusal", WAIT, () -> toast().equals("Failed: made exists already"));
    }

    @Test
    public void renamesEntry() throws Exception {
        write(new File(dir, "old.txt"), "x");
        write(new File(dir, "other.txt"), "y");
        FilesActivity activity = openDir();
        AlertDialog rename = entryMenu(activity, "old.txt", 1);
        // The rename dialog starts with the entry's current name. The rename keeps the file's
        // content.
        assertEquals("old.txt", input(rename).getText().toString());
        input(rename).setText("new.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil("the rename", WAIT, () -> rows(activity).equals("new.txt\nother.txt\n"));
        assertEquals("x", Files.readString(new File(dir, "new.txt").toPath()));
        rename = entryMenu(activity, "new.txt", 1);
        input(rename).setText("other.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Renaming onto an existing name is refused, and the existing file keeps its content.
        TestServer.idleUntil("the refusal", WAIT, () -> toast().equals("Failed: other.txt exists already"));
        assertEquals("y", Files.readString(new File(dir, "other.txt").toPath()));
    }

    @Test
    public void deletesOneThenSeveral() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) write(new File(dir, name), name);
        new File(dir, "empty").mkdir();
        FilesActivity activity = openDir();
        AlertDialog confirm = entryMenu(activity, "a", 2);
        // The single-entry confirmation names the entry.
        assertEquals("Delete a?", HostJobsTest.message(confirm));
        HostJobsTest.click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The empty folder stays listed first, ahead of the remaining files.
        TestServer.idleUntil("one deleted", WAIT, () -> rows(activity).equals("empty/\nb\nc\n"));
        // Row 0 (the folder) is long-pressed and row 2 (c) is tapped, so two entries are selected.
        // Action 2 asks to delete them, leaving only b on disk.
        longPress(activity, 0);
        activity.fileList.performItemClick(null, 2, 2);
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(activity.actionMode.getMenu().performIdentifierAction(2, 0));
        confirm = HostJobsTest.dialogAfter(none);
        assertEquals("Delete 2 entries?", HostJobsTest.message(confirm));
        HostJobsTest.click(confirm, DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil("two deleted", WAIT, () -> rows(activity).equals("b\n"));
        assertEquals("[b]", java.util.Arrays.toString(dir.list()));
    }

    @Test
    public void terminalAnswersHostKeyPromptThenSessionCloses() throws Exception {
        // Appends host "fresh", on the same server and key. Its HostKeyAlias is unique to the case
        // folder, so no key is known for it, and "ask" makes ssh prompt. It becomes row 1 of the
        // launcher list.
        TestServer.writeConfig(paths, "\nHost fresh\n    HostName 127.0.0.1\n    Port " + TestServer.PORT
                + "\n    HostKeyAlias fresh-" + dir.getName() + "\n    StrictHostKeyChecking ask\n    User "
                + System.getProperty("user.name") + "\n    IdentityFile " + new File(paths.keyDir, "id_test") + "\n");
        FilesActivity activity = open(1);
        // The prompt shows in the terminal session. Meanwhile the terminal is visible and the
        // status says Connecting….
        TestServer.idleUntil("the prompt", WAIT, () -> HostJobsTest.screen(activity.session).contains("continue connecting"));
        assertEquals(View.VISIBLE, activity.terminal.getVisibility());
        assertEquals("Connecting…", activity.statusView.getText().toString());
        // Typing yes and a carriage return answers the prompt. Once the listing arrives, the
        // terminal hides again.
        activity.terminal.sendText("yes\r", 0);
        TestServer.idleUntil("the home listing", WAIT, () -> activity.homePath != null && rows(activity).contains(dir.getName() + "/"));
        assertEquals(View.GONE, activity.terminal.getVisibility());
        // Item 4 shows the terminal again.
        menu(activity, 4);
        assertEquals(View.VISIBLE, activity.terminal.getVisibility());
        // Session and service are read before leaving, so they can still be checked after the
        // activity is destroyed.
        SshSession session = activity.session;
        SessionService service = activity.serviceConnection.service;
        // Item 5 finishes the screen.
        menu(activity, 5);
        assertTrue(activity.isFinishing());
        files.pause().stop().destroy();
        // Cleared so clean does not finish and destroy the screen a second time.
        files = null;
        // Destroying the screen ends its session: it stops being alive and leaves the service's
        // session list.
        TestServer.idleUntil("the session's end", WAIT, () -> !session.alive && !service.sessions.contains(session));
    }

    @Test
    public void droppedConnectionSaysSoAndShowsTerminal() throws Exception {
        write(new File(dir, "f"), "x");
        FilesActivity activity = openDir();
        assertEquals(View.GONE, activity.terminal.getVisibility());
        // Kills the ssh process by pid with -9, so the connection drops without a clean close.
        TestServer.run("kill", "-9", String.valueOf(activity.session.processInfo.pid));
        // A drop sets the status to Not connected, shows the terminal, empties the list and leaves
        // no session.
        TestServer.idleUntil("the drop", WAIT, () -> activity.statusView.getText().toString().equals("Not connected"));
        assertEquals(View.VISIBLE, activity.terminal.getVisibility());
        assertEquals("", rows(activity));
        assertNull(activity.getSession());
    }

    // The rules the listing rests on.

    @Test
    public void listingMarksTypesAndModesResolvesDotsAndSaysWhyItIsEmpty() throws Exception {
        // Sub holds only a hidden file, and t is empty with mode 1777. s is 3 bytes with 4644, g
        // has 2755, ln links to a folder, fl links to a file, and dead links to a missing name.
        File sub = new File(dir, "Sub");
        sub.mkdir();
        write(new File(sub, ".only"), "x");
        new File(dir, "t").mkdir();
        write(new File(dir, "s"), "abc");
        write(new File(dir, "g"), "");
        TestServer.run("chmod", "1777", dir + "/t");
        TestServer.run("chmod", "4644", dir + "/s");
        TestServer.run("chmod", "2755", dir + "/g");
        Files.createSymbolicLink(new File(dir, "ln").toPath(), sub.toPath());
        Files.createSymbolicLink(new File(dir, "fl").toPath(), new File(dir, "s").toPath());
        Files.createSymbolicLink(new File(dir, "dead").toPath(), new File(dir, "gone").toPath());
        FilesActivity activity = open(0);
        TestServer.idleUntil("the home listing", WAIT, () -> activity.homePath != null);
        // "Sub/.." resolves to the case folder itself.
        goTo(activity, dir + "/Sub/..");
        TestServer.idleUntil("the resolved folder", WAIT, () -> dir.getPath().equals(activity.currentPath));
        // Only real folders come first. Links, even ln to a folder, sort among the files by name
        // and carry "@".
        assertEquals("Sub/\nt/\ndead@\nfl@\ng\nln@\ns\n", rows(activity));
        List items = ((PairListAdapter) activity.adapterHolder.get()).items;
        String s = (String) ((Pair) items.get(6)).second, t = (String) ((Pair) items.get(1)).second;
        // The detail is the size, two spaces, then the mode string. A setuid file with no owner
        // execute bit shows "S", as in 4644 giving -rwSr--r--.
        assertTrue(s, s.startsWith("3 B  ") && s.endsWith("  -rwSr--r--"));
        // Folders show no size, and sticky with others' execute shows "t".
        assertTrue(t, !t.contains(" B ") && t.endsWith("  drwxrwxrwt"));
        // setgid with group execute shows "s".
        assertTrue(((String) ((Pair) items.get(4)).second).endsWith("  -rwxr-sr-x"));
        // A link shows its own mode, not its target's.
        assertTrue(((String) ((Pair) items.get(5)).second).endsWith("  lrwxrwxrwx"));
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        // A link to a file opens the three-item entry menu, starting with Download, as a file
        // does.
        tap(activity, "fl@");
        AlertDialog menu = HostJobsTest.dialogAfter(none);
        assertEquals(3, menu.getListView().getAdapter().getCount());
        assertEquals("Download", menu.getListView().getAdapter().getItem(0));
        menu.dismiss();
        tap(activity, "dead@");
        // A dead link is followed on tap and fails with the same error as a missing path.
        TestServer.idleUntil("the dead link's error", WAIT, () -> toast().equals("Failed: No such file"));
        tap(activity, "Sub/");
        TestServer.idleUntil("the hidden-only folder", WAIT, () -> activity.currentPath.endsWith("/Sub"));
        assertEquals("", rows(activity));
        // A folder holding only hidden files lists nothing and says why.
        assertEquals("Only hidden files here", activity.statusView.getText().toString());
        goTo(activity, dir + "/t");
        TestServer.idleUntil("the empty folder", WAIT, () -> activity.currentPath.endsWith("/t"));
        // A folder with nothing in it gets a different status.
        assertEquals("This folder is empty", activity.statusView.getText().toString());
    }

    @Test
    public void sortingPutsFoldersFirstBreaksTiesByNameAndCountsUnknownAsZero() {
        // Octal 0100644 is a regular file and 040755 a folder, in the usual stat mode bits. A null
        // size or time means the value is unknown.
        List items = Arrays.asList(item("b", 0100644, 5L, 10L), item("A", 0100644, 5L, 10L), item("d", 040755, null, null),
                item(".h", 0100644, 9L, 30L), item("c", 0100644, null, 20L));
        // Hidden names are left out and order 0 is by name. The folder comes first, then A, b and
        // c by their lower-cased keys.
        assertEquals("d A b c ", names(FilesActivity.sortEntries(items, false, 0)));
        // Order 1 is size, largest first: .h 9, then A and b at 5 with the tie broken by name,
        // then c, whose unknown size counts as 0.
        assertEquals("d .h A b c ", names(FilesActivity.sortEntries(items, true, 1)));
        // Order 2 is time, newest first: .h 30, c 20, then A and b tied at 10 and ordered by name.
        assertEquals("d .h c A b ", names(FilesActivity.sortEntries(items, true, 2)));
    }

    private static ListItem item(String name, int mode, Long size, Long time) {
        ListItem item = new ListItem();
        item.entry = new SftpEntry();
        item.entry.name = name;
        item.entry.attributes = new FileStat();
        item.entry.attributes.mode = mode;
        item.entry.attributes.size = size;
        item.entry.attributes.lastModified = time;
        // The sort key is the name lower-cased with Locale.ROOT, so ties break ignoring case.
        item.sortKey = name.toLowerCase(java.util.Locale.ROOT);
        return item;
    }

    private static String names(List sorted) {
        StringBuilder sb = new StringBuilder();
        for (Object item : sorted) sb.append(((ListItem) item).entry.name).append(' ');
        return sb.toString();
    }
}
