/*
 * Runs real shells through SessionService and the Pty natives under Robolectric, and checks both
 * the terminal emulator's screen and the escape-sequence replies it sends back. Before each test,
 * bind gets the service and a fresh temporary directory. emulate starts a shell that prints chosen
 * output and copies whatever the emulator answers into a file in that directory, and assertReply
 * compares that file. The Pty tests call start, waitFor, reap and the signal methods directly,
 * reading the child's pipes and the pty master. Emulator state is read only while holding the
 * emulator's lock.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import it.ixtaria.rassh.Pty;
import it.ixtaria.rassh.SessionService;
import it.ixtaria.rassh.TestServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The emulator's escape handling and the Pty natives that sessions rest on. */
@RunWith(RobolectricTestRunner.class)
public class TerminalRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SessionService service;
    private File dir;

    @Before
    public void bind() throws Exception {
        app.bindService(new Intent(app, SessionService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((SessionBinder) binder).service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService answers through the callback, so the test waits until service is set before
        // using it.
        TestServer.idleUntil("service", 10000, () -> service != null);
        dir = Files.createTempDirectory("rules").toFile();
    }

    /**
     * A session whose program prints output in raw mode and then keeps what the terminal answers
     * in the file "reply"; returns once "END" is on the screen.
     */
    private SshSession emulate(String output) throws Exception {
        // printf '%s' prints $1 verbatim, with no format or backslash processing. stty raw -echo
        // stops the tty from echoing or translating the emulator's replies, so cat stores them
        // byte for byte in the file reply under dir, the working directory.
        SshSession session = service.openSession("rules", "/bin/sh", List.of("/bin/sh", "-c",
                "stty raw -echo; printf '%s' \"$1\"; exec cat > reply", "sh", output + "END"),
                dir.getPath(), new int[0], null, false, null);
        // The trailing END is the last thing printed, so seeing it on the cursor's row means all
        // the earlier output was processed.
        TestServer.idleUntil("END", 10000, () -> {
            synchronized (session.emulator) {
                return row(session.emulator, session.emulator.cursorRow).endsWith("END");
            }
        });
        return session;
    }

    private static String row(TerminalEmulator e, int row) {
        // Row indices start at zero, so row(e, 6) is the seventh screen row, the one that
        // \033[7;1H addresses.
        return e.getSelectedText(row, 0, row, e.columns - 1);
    }

    /** Waits for the terminal's answers to reach the expected length and checks them. */
    private void assertReply(String expected) throws Exception {
        File file = new File(dir, "reply");
        // Waiting on file length works because the expected replies are ASCII, one byte per
        // character; a longer file still fails the equals check.
        TestServer.idleUntil("reply", 10000, () -> file.length() >= expected.length());
        assertEquals(expected, Files.readString(file.toPath()));
    }

    @Test
    public void scrollRegionWideCharactersAndReports() throws Exception {
        // Trace: rows 2-4 hold 2, 3, 4; the two newlines at row 4 give 3, 4, blank and then 4,
        // blank, blank; X lands on row 4, column 1, so \033[6n reports 4;2.
        SshSession s = emulate("\033[2J\033[H1\r\n2\r\n3\r\n4\r\n5"
                // Rows 2-4 scroll twice at the region's bottom; rows 1 and 5 stay.
                + "\033[2;4r\033[4;1H\n\nX\033[6n\033[r"
                // Wide characters take two cells; one that no longer fits wraps.
                + "\033[7;1H\u4e2d\u6587\033[6n\033[8;" + 80 + "H\u4e2d\033[6n"
                + "\033[5n\033[c\033[>c\033[10;1H");
        TerminalEmulator e = s.emulator;
        synchronized (e) {
            assertEquals(80, e.columns);
            assertEquals("1|4||X|5", String.join("|", row(e, 0), row(e, 1), row(e, 2), row(e, 3), row(e, 4)));
            assertEquals("\u4e2d\u6587", row(e, 6));
            // cells[0] holds the first wide character and cells[1] the -1 filler for its right
            // half; the second character starts at index 2, which leaves the cursor at column 5.
            int[] cells = e.screen.getRow(6).cells;
            assertEquals(-1, cells[1]);
            assertEquals('\u6587', cells[2]);
            // At column 80 only one cell remains, so the wide character wraps to row 9, columns
            // 1-2, leaving row 8 blank and the cursor at 9;3.
            assertEquals("", row(e, 7));
            assertEquals("\u4e2d", row(e, 8));
        }
        // In order: the three cursor reports, status OK for 5n, then the primary and secondary
        // device attributes.
        assertReply("\033[4;2R\033[7;5R\033[9;3R\033[0n\033[?62;22c\033[>0;0;0c");
    }

    @Test
    public void alternateScreenKeepsTheMainScreen() throws Exception {
        StringBuilder alt = new StringBuilder("\033[?1049h\033[H");
        // 40 lines, so that on a screen with fewer rows the alternate screen scrolls; whatever
        // scrolls off it must reach neither scrollback.
        for (int i = 0; i < 40; i++) alt.append("alt ").append(i).append("\r\n");
        // Leaving 1049 restores the cursor to just after "main text", so "!" fills column 10 and
        // the report reads 1;11.
        SshSession s = emulate("\033[2J\033[Hmain text" + alt + "\033[?1049l!\033[6n\r\n");
        TerminalEmulator e = s.emulator;
        synchronized (e) {
            assertTrue(e.screen == e.mainScreen);
            assertEquals("main text!", row(e, 0));
            assertEquals(0, e.mainScreen.scrollback.count);
            assertEquals(0, e.altScreen.scrollback.count);
            // A negative start row reaches into the scrollback, so this searches history as well
            // as the screen.
            assertFalse(e.getSelectedText(-100, 0, e.rows - 1, e.columns - 1).contains("alt"));
        }
        assertReply("\033[1;11R");
    }

    private static String readAll(ParcelFileDescriptor pipe) throws IOException {
        // Through a buffer: FileInputStream.readAllBytes tries to seek.
        try (InputStream in = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void ptyLaysOutDescriptorsAndControllingTerminal() throws Exception {
        ParcelFileDescriptor[] three = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] in = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        // Arguments are the program, argv, environment (null here), working directory, descriptors
        // placed from 3 on, the descriptors for stdin and stdout, and the pty size. The result
        // holds the master descriptor at 0 and, at 1, the process passed to waitFor and reap.
        int[] started = Pty.start("/bin/sh", new String[] {"sh", "-c",
                "read line; echo \"got $line\"; pwd; echo three >&3; echo tty > /dev/tty; ls /proc/self/fd"},
                null, dir.getPath(), new int[] {three[1].getFd()}, new int[] {in[0].getFd(), out[1].getFd()}, 24, 80);
        // The parent's copies of the child's ends are closed so that the reads below reach end of
        // file once the child exits.
        three[1].close();
        in[0].close();
        out[1].close();
        try (FileOutputStream stdin = new FileOutputStream(in[1].getFileDescriptor())) {
            stdin.write("hello\n".getBytes(StandardCharsets.UTF_8));
        }
        // pwd prints the canonical path because the temporary directory may sit behind a symlink.
        // ls lists only 0-4, where 4 is the descriptor ls opens on /proc/self/fd, so no other
        // descriptor reaches the child.
        assertEquals("got hello\n" + dir.getCanonicalPath() + "\n0\n1\n2\n3\n4\n", readAll(out[0]));
        assertEquals("three\n", readAll(three[0]));
        ParcelFileDescriptor master = ParcelFileDescriptor.adoptFd(started[0]);
        byte[] buffer = new byte[64];
        int n = new FileInputStream(master.getFileDescriptor()).read(buffer);
        // Writing to /dev/tty reaches the master through the pty, whose output processing turns
        // the newline into \r\n.
        assertEquals("tty\r\n", new String(buffer, 0, n, StandardCharsets.UTF_8));
        // waitFor leaves the process unreaped, so it can be asked again until reap.
        assertEquals(0, Pty.waitFor(started[1]));
        assertEquals(0, Pty.waitFor(started[1]));
        Pty.reap(started[1]);
        master.close();
    }

    @Test
    public void exitStatusTellsExitCodeAndSignal() throws Exception {
        int[] exits = Pty.start("/bin/sh", new String[] {"sh", "-c", "exit 7"}, null, null, new int[0], new int[0], 24, 80);
        assertEquals(7, Pty.waitFor(exits[1]));
        Pty.reap(exits[1]);
        int[] sleeps = Pty.start("/bin/sleep", new String[] {"sleep", "100"}, null, null, new int[0], new int[0], 24, 80);
        Pty.sendSignal(sleeps[1], 9);
        // A death by signal is reported as 256 plus the signal number, here 265, which keeps it
        // apart from exit codes 0-255.
        assertEquals(256 + 9, Pty.waitFor(sleeps[1]));
        Pty.reap(sleeps[1]);
        // The group signal reaches the session leader and its background child.
        File child = new File(dir, "child");
        int[] group = Pty.start("/bin/sh", new String[] {"sh", "-c", "sleep 100 & echo $! > child; wait"}, null,
                dir.getPath(), new int[0], new int[0], 24, 80);
        TestServer.idleUntil("child", 10000, () -> child.length() > 0);
        Pty.signalGroup(group[1], 15);
        assertEquals(256 + 15, Pty.waitFor(group[1]));
        Pty.reap(group[1]);
        File stat = new File("/proc/" + Files.readString(child.toPath()).trim() + "/stat");
        TestServer.idleUntil("child ended", 10000, () -> {
            try {
                // The state letter follows the last ") " of the stat line, because the command
                // name in parentheses may itself contain spaces; a zombie state or a vanished
                // entry both mean the sleep ended.
                return Files.readString(stat.toPath()).replaceAll("^.*\\) ", "").startsWith("Z");
            } catch (IOException e) {
                return true;
            }
        });
        // A session's exit line names the signal.
        SshSession killed = service.openSession("killed", "/bin/sh", List.of("sh", "-c", "kill -9 $$"),
                dir.getPath(), new int[0], null, false, null);
        TestServer.idleUntil("exit line", 10000, () -> !killed.alive);
        synchronized (killed.emulator) {
            assertTrue(killed.emulator.getSelectedText(0, 0, 5, 79).contains("[Process killed by signal 9]"));
        }
    }

    @Test
    public void execFailureThrowsAndOpensNoSession() throws Exception {
        try {
            // A missing program makes start throw an IOException that carries the system's error
            // text.
            Pty.start("/nonexistent/program", null, null, null, new int[0], new int[0], 24, 80);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
        }
        try {
            // A missing working directory fails the same way.
            Pty.start("/bin/sh", null, null, "/nonexistent/dir", new int[0], new int[0], 24, 80);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
        }
        try {
            service.openSession("missing", "/nonexistent/program", List.of("x"), dir.getPath(), new int[0], null, false, null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
        // A failed start leaves no session registered with the service.
        assertTrue(service.sessions.isEmpty());
    }
}
