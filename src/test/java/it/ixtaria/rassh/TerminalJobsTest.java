/*
 * Drives the app end to end under Robolectric against a real SSH server. Each test launches
 * MainActivity from the package's launch intent, waits for its host list and bound service, then
 * taps the first host to open a TerminalActivity whose shell is proven to answer before any checks
 * begin. Input goes in through the terminal view's sendText, an input connection, extra keys, menu
 * items or synthetic touches. Results are read back by polling the emulator's text, scrollback
 * included, while the main looper is idled. Every terminal controller is kept in terminals so a
 * test can later reconfigure or recreate it, and service() reaches the SessionService through the
 * main activity's connection.
 */
package it.ixtaria.rassh;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.SshSession;
import unnamed.TerminalEmulator;
import unnamed.VaultPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terminal's jobs, each from the launcher and a tap on the host "sshd" of the stubs' sshd. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VaultPaths paths;
    private ActivityController<MainActivity> main;
    /**
     * Every controller built by show(), in opening order, so a test can reach the first for a
     * configuration change or the last for recreation.
     */
    private final List<ActivityController<TerminalActivity>> terminals = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The server, login key and config come first, so the launched host list has an entry to
        // show.
        paths = TestServer.setUp();
        // The package's launch intent is used, as the home screen would use it, rather than an
        // explicit MainActivity intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        // The list and the service binding both arrive asynchronously, and tests tap item 0 and
        // call service(), so both must be ready before any test body runs.
        TestServer.idleUntil("host list", 10000, () -> main.get().list.getCount() > 0
                && main.get().serviceConnection.service != null);
    }

    /** Taps the host in the list and returns the terminal it opens, its shell answering. */
    private TerminalActivity tapHost() throws Exception {
        ListView list = main.get().list;
        // The tapped entry is the "sshd" host that TestServer.writeConfig wrote.
        shadowOf(list).performItemClick(0);
        // Under Robolectric the click only records the started intent, so the activity is then
        // built by show().
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        TerminalActivity activity = show(intent);
        // The empty quotes split the word, so the echoed command line never contains "started" and
        // only the shell's output does; seeing it proves the shell runs commands.
        type(activity, "echo sta''rted\n");
        await(activity.session, "started");
        return activity;
    }

    private TerminalActivity show(Intent intent) throws Exception {
        // setup() runs create, start and resume, and visible() attaches the window so the view
        // gets laid out.
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, intent)
                .setup().visible();
        terminals.add(controller);
        // Waits for the session to attach and for a non-zero view width, since drawing, touch
        // coordinates and the remote size all need a laid-out view.
        TestServer.idleUntil("session shown", 10000, () -> controller.get().session != null
                && controller.get().terminal.getWidth() > 0);
        return controller.get();
    }

    /**
     * Sends text as if typed; a trailing newline submits the line to the shell.
     */
    private static void type(TerminalActivity activity, String text) {
        activity.terminal.sendText(text, 0);
    }

    static String screen(SshSession session) {
        TerminalEmulator e = session.emulator;
        // Holds the emulator's lock so the scrollback count, rows and columns are read in the same
        // state as the text they bound.
        synchronized (e) {
            // Rows run from minus the scrollback count, the oldest kept line, to the last visible
            // row, and columns span the whole width, so the full history is searched.
            return e.getSelectedText(-e.screen.scrollback.count, 0, e.rows - 1, e.columns - 1);
        }
    }

    /**
     * Polls for up to 20 seconds; on timeout the failure message gets the whole screen appended,
     * showing what appeared instead.
     */
    static void await(SshSession session, String text) throws Exception {
        try {
            TestServer.idleUntil("'" + text + "'", 20000, () -> screen(session).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on the screen:\n" + screen(session));
        }
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        // A single-pointer event with no meta state; down is the gesture's start time and at the
        // event's own time, so tests can set timing such as the 200 ms steps of a slow drag.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /**
     * Renders the view into an ARGB bitmap and returns its pixels row by row; the class's native
     * graphics mode makes the colours real.
     */
    private static int[] draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        return pixels;
    }

    /**
     * Counts exact ARGB matches only, so antialiased edge pixels of another shade are not counted.
     */
    private static int count(int[] pixels, int color) {
        int n = 0;
        for (int p : pixels) if (p == color) n++;
        return n;
    }

    private SessionService service() {
        return main.get().serviceConnection.service;
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification posted with id 1; null once it has been cancelled, as the close test
        // expects.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void outputIsDrawnInTheTerminalView() throws Exception {
        TerminalActivity activity = tapHost();
        TerminalView view = activity.terminal;
        assertSame(activity.session, view.getSession());
        // Index 2 is the colour the printf below selects as background with SGR 42.
        int green = TerminalView.PALETTE[2];
        // No pixel has that colour before the command, so any found afterwards come from the
        // printed cells.
        assertEquals(0, count(draw(view), green));
        // printf pads the empty string to five spaces between setting and resetting the
        // background, and the split quotes keep "done" out of the echoed command line.
        type(activity, "printf '\\033[42m%5s\\033[0m\\n' ''; echo do''ne\n");
        await(activity.session, "done");
        // Five blank cells on a green background, each charWidth x lineHeight pixels.
        int cells = count(draw(view), green);
        // Four cells' area rather than five leaves a margin; with charWidth 10 and lineHeight 20
        // at least 800 green pixels are needed.
        assertTrue("green pixels " + cells, cells >= 4 * view.charWidth * view.lineHeight);
    }

    @Test
    public void typingThroughTheInputConnectionWithBackspace() throws Exception {
        TerminalActivity activity = tapHost();
        InputConnection input = activity.terminal.onCreateInputConnection(new EditorInfo());
        // Trace: "echo typedd" loses its last d, the "x" is added and removed, then " $((6*7))"
        // and a newline follow; the shell prints "typed 42" only if each deletion erased exactly
        // one character.
        input.commitText("echo typedd", 1);
        input.deleteSurroundingText(1, 0);
        input.commitText("x", 1);
        input.deleteSurroundingText(1, 0);
        input.commitText(" $((6*7))", 1);
        input.commitText("\n", 1);
        await(activity.session, "typed 42");
    }

    @Test
    public void extraKeysSendCtrlEscAndArrows() throws Exception {
        TerminalActivity activity = tapHost();
        ExtraKeysView keys = activity.findViewById(R.id.keys);
        // The connection is needed to type the letter that the latched Ctrl applies to.
        InputConnection input = activity.terminal.onCreateInputConnection(new EditorInfo());
        // Keys typed before the shell hands the line on to cat could reach readline, not cat.
        type(activity, "echo cat sta''rted; cat -v\n");
        await(activity.session, "cat started");
        // ESC, Up, Enter.
        keys.getChildAt(0).performClick();
        keys.getChildAt(8).performClick();
        type(activity, "\n");
        // cat -v shows ESC as ^[ and Up in normal cursor mode as ESC [ A, so the two keys give
        // ^[^[[A.
        await(activity.session, "^[^[[A");
        // Ctrl latches until the next letter: Ctrl+D ends cat at the start of a line.
        keys.getChildAt(1).performClick();
        assertTrue(keys.getChildAt(1).isActivated());
        // The letter typed while Ctrl is latched goes out as Ctrl+D, and the latch clears.
        input.commitText("d", 1);
        assertFalse(keys.getChildAt(1).isActivated());
        // The program asks for application cursor keys: Up changes.
        type(activity, "echo cat en''ded; printf '\\033[?1h'; cat -v\n");
        await(activity.session, "cat ended");
        // Waits for the emulator to parse the mode before pressing Up, or the key would still send
        // the normal sequence.
        TestServer.idleUntil("application cursor", 20000, () -> activity.session.emulator.applicationCursorKeys);
        keys.getChildAt(8).performClick();
        type(activity, "\n");
        // In application cursor mode Up is sent as ESC O A.
        await(activity.session, "^[OA");
    }

    @Test
    public void pasteIsBracketedWhenAsked() throws Exception {
        TerminalActivity activity = tapHost();
        // The shell stops asking for bracketed paste, so a plain paste runs at once.
        type(activity, "bind 'set enable-bracketed-paste off'; echo bo''und\n");
        await(activity.session, "bound");
        TestServer.idleUntil("plain paste", 20000, () -> !activity.session.emulator.bracketedPaste);
        // The clipboard text ends in a newline, so pasting it submits the command.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("x", "echo pas''ted\n"));
        // Menu item 1 pastes the clipboard into the session.
        shadowOf(activity).clickMenuItem(1);
        await(activity.session, "pasted");
        // Bracketed paste is turned on by hand and cat -v runs, so the markers appear raw on
        // screen instead of being handled by readline.
        type(activity, "printf '\\033[?2004h'; cat -v\n");
        TestServer.idleUntil("bracketed paste", 20000, () -> activity.session.emulator.bracketedPaste);
        shadowOf(activity).clickMenuItem(1);
        // The paste arrives wrapped in ESC [200~ and ESC [201~, and cat prints it with the quotes
        // intact because no shell parses it.
        await(activity.session, "^[[200~echo pas''ted");
        assertTrue(screen(activity.session).contains("^[[201~"));
    }

    @Test
    public void longPressSelectsAndCopies() throws Exception {
        TerminalActivity activity = tapHost();
        TerminalView view = activity.terminal;
        // clear puts the output on a known row, just above the prompt.
        type(activity, "clear; echo sel''ected text\n");
        await(activity.session, "selected text");
        // The output line is the one above the cursor's prompt line.
        int row = activity.session.emulator.cursorRow - 1;
        // The vertical centre of that row in pixels; x at half a cell falls inside the first
        // column.
        float y = (row + 0.5f) * view.lineHeight;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, view.charWidth * 0.5f, y));
        // Advancing the looper past the long-press timeout lets the view's delayed long-press
        // handling run and start selection mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertNotNull(view.actionMode);
        long now = SystemClock.uptimeMillis();
        // Dragging to the middle of column 7 makes the selection span columns 0 to 7, the eight
        // letters of "selected".
        view.onTouchEvent(touch(down, now, MotionEvent.ACTION_MOVE, view.charWidth * 7.5f, y));
        view.onTouchEvent(touch(down, now, MotionEvent.ACTION_UP, view.charWidth * 7.5f, y));
        // The floating toolbar's Copy item.
        new unnamed.TerminalActionCallback(view).onActionItemClicked(view.actionMode, view.actionMode.getMenu().findItem(1));
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("selected", clip.getItemAt(0).getText().toString());
        // Copying ends the action mode and clears the field.
        assertNull(view.actionMode);
    }

    @Test
    public void scrollBackAndFling() throws Exception {
        TerminalActivity activity = tapHost();
        TerminalView view = activity.terminal;
        // 300 lines push most of the output into scrollback, leaving room to scroll back.
        type(activity, "seq 1 300; echo li''sted\n");
        await(activity.session, "listed");
        long down = SystemClock.uptimeMillis();
        float x = 100;
        view.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, x, 100));
        // Ten moves, each one line further down and 200 ms apart, so the drag ends too slowly to
        // fling.
        for (int i = 1; i <= 10; i++) {
            view.onTouchEvent(touch(down, down + 200 * i, MotionEvent.ACTION_MOVE, x, 100 + i * view.lineHeight));
        }
        view.onTouchEvent(touch(down, down + 2100, MotionEvent.ACTION_UP, x, 100 + 10 * view.lineHeight));
        int dragged = view.topRow;
        // A ten-line drag should scroll back about ten rows; the range 8 to 10 tolerates part of
        // the movement not turning into scroll.
        assertTrue("top row " + dragged, dragged >= 8 && dragged <= 10);
        // Lets any remaining motion settle before the next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        down = SystemClock.uptimeMillis();
        // A quick flick: 300 px down in 30 ms.
        view.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, x, 100));
        view.onTouchEvent(touch(down, down + 10, MotionEvent.ACTION_MOVE, x, 200));
        view.onTouchEvent(touch(down, down + 20, MotionEvent.ACTION_MOVE, x, 300));
        view.onTouchEvent(touch(down, down + 30, MotionEvent.ACTION_UP, x, 400));
        int afterLift = view.topRow;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The view keeps scrolling after the finger lifts, so more than five further rows show
        // momentum rather than the drag alone.
        assertTrue("fling went on " + afterLift + " -> " + view.topRow, view.topRow > afterLift + 5);
        // Typing returns to the newest lines.
        type(activity, "echo ba''ck\n");
        // topRow 0 shows the newest lines; it is checked right after sendText, without idling the
        // looper.
        assertEquals(0, view.topRow);
    }

    @Test
    public void resizeAndPinchZoomFollowTheRemoteSize() throws Exception {
        TerminalActivity activity = tapHost();
        TerminalView view = activity.terminal;
        SshSession session = activity.session;
        // The device turns: the window gets wider.
        int portrait = view.getWidth();
        // The +land qualifier switches Robolectric to a landscape configuration with a wider
        // screen.
        RuntimeEnvironment.setQualifiers("+land");
        // terminals.get(0) is this test's only terminal controller.
        terminals.get(0).configurationChange(app.getResources().getConfiguration());
        // A layout request makes the view measure itself at the new width.
        activity.getWindow().getDecorView().requestLayout();
        TestServer.idleUntil("wider than " + portrait, 10000, () -> view.getWidth() > portrait);
        TerminalEmulator e = session.emulator;
        int columns = e.columns, rows = e.rows;
        type(activity, "clear; stty size\n");
        // stty size prints rows then columns, so a match proves the remote side received the
        // emulator's size.
        await(session, rows + " " + columns);
        // Pinch out with two fingers: the font grows and the terminal gets fewer columns.
        float before = view.fontSize;
        long down = SystemClock.uptimeMillis();
        // The second pointer needs id 1; the first keeps the default id 0.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        view.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 300, 200));
        for (int step = 0; step <= 6; step++) {
            // Centred on x=400, half grows from 100 to 340, so the fingers spread from 200 to 680
            // px apart, 3.4 times wider.
            float half = 100 + step * 40;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 400 - half;
            coords[1].x = 400 + half;
            coords[0].y = coords[1].y = 200;
            // Step 0 puts the second finger down, with pointer index 1 encoded in the action;
            // later steps move both.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            if (step == 6) {
                view.onTouchEvent(MotionEvent.obtain(down, down + 140,
                        MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        // After the second finger lifts, the first ends the gesture alone.
        view.onTouchEvent(touch(down, down + 160, MotionEvent.ACTION_UP, 160, 200));
        assertTrue("font " + before + " -> " + view.fontSize, view.fontSize > before * 1.5f);
        int zoomedColumns = e.columns, zoomedRows = e.rows;
        assertTrue(zoomedColumns < columns);
        type(activity, "clear; stty size\n");
        await(session, zoomedRows + " " + zoomedColumns);
        // A new session starts at the saved size, before any view fits it.
        shadowOf(main.get().list).performItemClick(0);
        SshSession fresh = service().sessions.get(1);
        assertNotSame(session, fresh);
        // Columns and rows are compared as one string so a failure shows both.
        assertEquals(zoomedColumns + "x" + zoomedRows, fresh.emulator.columns + "x" + fresh.emulator.rows);
    }

    @Test
    public void sessionsMenuSwitchesAndOpensNew() throws Exception {
        TerminalActivity first = tapHost();
        TerminalActivity activity = tapHost();
        SshSession a = first.session, b = activity.session;
        assertEquals(2, service().sessions.size());
        // Menu item 3 opens the session chooser.
        shadowOf(activity).clickMenuItem(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Two sessions plus the entry for a new session.
        assertEquals(3, items.getAdapter().getCount());
        // The chooser lists sessions in compareTo order, so a is at index 0 when it sorts before
        // b.
        int index = a.compareTo(b) < 0 ? 0 : 1;
        shadowOf(items).performItemClick(index);
        // Idles so the switch caused by the click completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(a, activity.session);
        assertSame(a, activity.terminal.getSession());
        shadowOf(activity).clickMenuItem(3);
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.new_session), items.getAdapter().getItem(2));
        shadowOf(items).performItemClick(2);
        // Choosing a new session returns to the host list rather than connecting directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        tapHost();
        assertEquals(3, service().sessions.size());
    }

    @Test
    public void closeSessionLeavesListAndNotification() throws Exception {
        tapHost();
        TerminalActivity activity = tapHost();
        SessionService service = service();
        SshSession closed = activity.session;
        // The notification text begins with the number of open sessions.
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("2 "));
        // Waits a second first, since a close tap right after a switch is ignored, as checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Menu item 4 closes the current session.
        shadowOf(activity).clickMenuItem(4);
        // alive turns false once the connection has ended.
        TestServer.idleUntil("closed", 10000, () -> !closed.alive);
        assertFalse(service.sessions.contains(closed));
        SshSession other = service.sessions.get(0);
        // The activity moves on to the remaining session.
        assertSame(other, activity.session);
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("1 "));
        // The tap right after the automatic switch is ignored; a later one closes the last session.
        shadowOf(activity).clickMenuItem(4);
        assertTrue(service.sessions.contains(other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(4);
        TestServer.idleUntil("last closed", 10000, () -> !other.alive);
        assertTrue(service.sessions.isEmpty());
        assertNull(notification());
        // With no sessions left the terminal activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStatusAndChangedHostKey() throws Exception {
        TerminalActivity activity = tapHost();
        type(activity, "exit 3\n");
        // The terminal prints the remote shell's exit status when it ends.
        await(activity.session, "[Process exited with status 3]");
        SshSession ended = activity.session;
        TestServer.idleUntil("ended", 10000, () -> !ended.alive);
        // A tap on the ended session closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        activity.terminal.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 50, 50));
        activity.terminal.onTouchEvent(touch(down, down + 50, MotionEvent.ACTION_UP, 50, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service().sessions.contains(ended));
        assertTrue(activity.isFinishing());
        // The config's accept-new policy made ssh record the server's key on the first connect.
        File knownHosts = new File(paths.home, ".ssh/known_hosts");
        assertTrue(Files.readString(knownHosts.toPath()).contains("127.0.0.1"));
        // sshd gets a new host key: ssh refuses, and the prompt drops the old entry.
        TestServer.run("bash", "stubs/sshd.sh", "stop");
        Files.delete(new File("target/sshd/host_ed25519_key").toPath());
        TestServer.run("bash", "stubs/sshd.sh", "start");
        shadowOf(main.get().list).performItemClick(0);
        TerminalActivity refused = show(shadowOf(main.get()).getNextStartedActivity());
        // 255 is ssh's own failure status, here caused by the mismatched key.
        await(refused.session, "[Process exited with status 255]");
        TestServer.idleUntil("prompt", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt removes the stale known_hosts entry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil("old key removed", 10000, () -> {
            try {
                // A read failure counts as not yet removed, and polling continues.
                return !Files.readString(knownHosts.toPath()).contains("127.0.0.1");
            } catch (Exception e) {
                return false;
            }
        });
        // A new connection records the new key, and the shell answers again.
        tapHost();
    }

    @Test
    public void oscTitleShowsInTheActionBar() throws Exception {
        TerminalActivity activity = tapHost();
        // OSC 0 sets icon name and title and OSC 2 the title only, both ended by BEL; either must
        // reach the action bar.
        type(activity, "printf '\\033]0;%s\\007' Remote-Title\n");
        TestServer.idleUntil("title", 20000, () -> "Remote-Title".equals(String.valueOf(activity.getActionBar().getTitle())));
        type(activity, "printf '\\033]2;%s\\007' Second\n");
        TestServer.idleUntil("title 2", 20000, () -> "Second".equals(String.valueOf(activity.getActionBar().getTitle())));
    }

    @Test
    public void notificationCountsSessionsAndOpensTheTerminal() throws Exception {
        tapHost();
        Notification one = notification();
        assertEquals(app.getResources().getQuantityString(R.plurals.sessions_open, 1, 1),
                one.extras.getString(Notification.EXTRA_TEXT));
        // An ongoing notification can't be swiped away while sessions are open.
        assertTrue((one.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        tapHost();
        Notification two = notification();
        assertEquals(app.getResources().getQuantityString(R.plurals.sessions_open, 2, 2),
                two.extras.getString(Notification.EXTRA_TEXT));
        // The intent saved in the notification's content PendingIntent.
        Intent tap = shadowOf(two.contentIntent).getSavedIntent();
        // Opening it shows a terminal attached to a session the service already holds.
        TerminalActivity opened = show(tap);
        assertTrue(service().sessions.contains(opened.session));
    }

    @Test
    public void recreatedTerminalReturnsToTheSameSession() throws Exception {
        TerminalActivity first = tapHost();
        tapHost();
        ActivityController<TerminalActivity> controller = terminals.get(terminals.size() - 1);
        // Switching to the first session means recreation must restore the switched session, not
        // the one named in the activity's starting intent.
        controller.get().switchSession(first.session);
        // recreate() destroys and rebuilds the activity, passing its saved instance state to the
        // new one.
        controller.recreate();
        TestServer.idleUntil("reattached", 10000, () -> controller.get().session != null);
        assertSame(first.session, controller.get().session);
        assertSame(first.session, controller.get().terminal.getSession());
    }
}
