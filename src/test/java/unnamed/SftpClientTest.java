/*
 * Runs SftpClient against OpenSSH's sftp-server, started as a local process in a fresh temporary
 * directory, with the client reading the server's stdout and writing its stdin. Each test makes
 * files directly on disk, drives the client through stat, directory reads, raw requests, uploads
 * and downloads, and checks both the returned values and the files left behind. Helpers build
 * progress listeners that record positions and stop a transfer at a limit, and code() pulls the
 * SFTP status number out of a failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The SFTP client's rules and error paths, against OpenSSH's sftp-server over a process's pipes. */
public class SftpClientTest {
    private Process server;
    private SftpClient client;
    private File dir;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("sftp").toFile();
        // The server's stderr is discarded so that pipe can never fill and block it.
        server = new ProcessBuilder("/usr/lib/openssh/sftp-server").directory(dir)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        client = new SftpClient(server.getInputStream(), server.getOutputStream());
    }

    @After
    public void stop() throws Exception {
        server.destroyForcibly().waitFor();
        // rm -rf removes the directory with everything the test left in it.
        new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
    }

    private String path(String name) {
        return dir.getPath() + "/" + name;
    }

    /**
     * Fails the test unless e is an SftpException, then reads its code through CodedIOException.
     */
    private static int code(IOException e) {
        assertTrue(e.toString(), e instanceof SftpException);
        return ((CodedIOException) e).code;
    }

    /** An upload listener that records the positions it is given and goes on until stopAt. */
    private static ConflictState listener(List<Long> positions, long stopAt) {
        // The state fields get fresh objects; only what onProgress sees is recorded and checked.
        ConflictState listener = new ConflictState((byte) 0);
        listener.copyState = new CopyState();
        listener.offsetRef = new LongBox();
        listener.sizeRef = new LongBox();
        listener.modifiedRef = new LongBox();
        listener.onProgress = position -> {
            positions.add((Long) position);
            // Returning false stops the upload; with stopAt 1 that happens at the first reported
            // position of 1 or more.
            return (Long) position < stopAt;
        };
        return listener;
    }

    private void upload(byte[] data, String name, long resumeOffset, boolean overwrite, List<Long> positions)
            throws IOException {
        client.write(new ByteArrayInputStream(data), path(name), listener(positions, Long.MAX_VALUE), resumeOffset, overwrite);
    }

    private byte[] download(String name, long offset, long stopAt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The supplier returns the same buffer each time it is asked.
        client.download(path(name), () -> out, offset, position -> (Long) position < stopAt);
        return out.toByteArray();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // The i/251 term shifts the pattern every 251 bytes, so a shift by 256 bytes gives
        // different data: byte 0 is 0 but byte 251 is 7782 mod 256, which is 102.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 251);
        return data;
    }

    /** STATUS replies become SftpException with their code, and the requests after them still pair with their replies. */
    @Test
    public void statusRepliesBecomeCodedErrors() throws Exception {
        Files.write(new File(dir, "file").toPath(), new byte[3]);
        try {
            client.stat(path("missing"));
            fail();
        } catch (IOException e) {
            // sftp-server answers a missing path with code 2.
            assertEquals(2, code(e));
        }
        try {
            client.readDirectory(path("file"));
            fail();
        } catch (IOException e) {
            // Reading a regular file as a directory fails; any non-zero code is accepted.
            assertNotEquals(0, code(e));
        }
        // A raw mkdir request with the path and an attribute flags word of 0, sent past the
        // client's own wrappers.
        PacketWriter mkdir = new PacketWriter(14);
        mkdir.writeUtf(path("file"));
        mkdir.out.writeInt(0);
        try {
            SftpClient.checkStatus(client.send(mkdir));
            fail();
        } catch (IOException e) {
            // The path already exists as a file, so the server answers with code 4.
            assertEquals(4, code(e));
        }
        // exists answers each path in order, turning the missing path's error into false.
        assertEquals(Arrays.asList(true, false), client.exists(Arrays.asList(path("file"), path("missing"))));
        assertEquals(3L, (long) client.stat(path("file")).size);
        // The trailing "/." resolves to the directory's real path.
        assertEquals(dir.getCanonicalPath(), client.canonicalPath(dir.getPath() + "/."));
        try {
            // A STATUS reply in place of the expected type still raises the status with its code.
            SftpClient.checkReply(client.send(mkdir), 105);
            fail();
        } catch (SftpException e) {
            assertEquals(4, e.code);
        }
        // A reply of a type other than STATUS or the one expected is a protocol error, not a status.
        PacketWriter stat = new PacketWriter(17);
        stat.writeUtf(path("file"));
        try {
            SftpClient.checkReply(client.send(stat), 104);
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof CodedIOException);
        }
        // None of these errors leaves the client broken.
        assertFalse(client.isBroken());
        assertFalse(client.supportsResume());
        // A string whose length runs past the packet's end is refused.
        PacketReader truncated = new PacketReader(new byte[] {0, 0, 0, 9, 'a'});
        try {
            truncated.readByteString();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("truncated packet", e.getMessage());
        }
    }

    /** A new upload is exclusive unless overwrite is set; a resumed one continues at the smaller of its offset and the remote size. */
    @Test
    public void uploadExclusiveOverwriteAndResume() throws Exception {
        byte[] data = bytes(100000);
        List<Long> positions = new ArrayList<>();
        // A resume offset of -1 makes a new, exclusive upload.
        upload(data, "up", -1, false, positions);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "up").toPath()));
        assertEquals(0L, (long) positions.get(0));
        assertEquals(100000L, (long) positions.get(positions.size() - 1));
        try {
            // The file exists and overwrite is false, so creation fails with code 4 and the old
            // content stays.
            upload(new byte[10], "up", -1, false, positions);
            fail();
        } catch (IOException e) {
            assertEquals(4, code(e));
        }
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "up").toPath()));
        // With overwrite the file is replaced and truncated to the new 10 bytes.
        upload(new byte[10], "up", -1, true, positions);
        assertArrayEquals(new byte[10], Files.readAllBytes(new File(dir, "up").toPath()));

        Files.write(new File(dir, "part").toPath(), Arrays.copyOf(data, 40000));
        positions.clear();
        // The remote file holds 40000 bytes, fewer than the offset 70000, so the upload resumes at
        // 40000.
        upload(data, "part", 70000, false, positions);
        assertEquals(40000L, (long) positions.get(0));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "part").toPath()));
        positions.clear();
        // 30000 is below the remote size, so writing starts there and rewrites matching bytes.
        upload(data, "part", 30000, false, positions);
        assertEquals(30000L, (long) positions.get(0));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "part").toPath()));

        // A listener that says stop cancels the upload; the connection stays usable.
        try {
            client.write(new ByteArrayInputStream(data), path("stopped"), listener(positions, 1), -1, false);
            fail();
        } catch (CancelledException e) {
            // The cancelled upload leaves a partial file behind.
            assertTrue(new File(dir, "stopped").length() < data.length);
        }
        // A later request still works after the cancellation.
        assertEquals(100000L, (long) client.stat(path("part")).size);
    }

    /** A download starts at its offset; false from the progress function cancels it and keeps the connection usable. */
    @Test
    public void downloadFromOffsetAndCancel() throws Exception {
        byte[] data = bytes(300000);
        Files.write(new File(dir, "file").toPath(), data);
        assertArrayEquals(data, download("file", 0, Long.MAX_VALUE));
        assertArrayEquals(Arrays.copyOfRange(data, 123456, data.length), download("file", 123456, Long.MAX_VALUE));
        try {
            download("file", 0, 1);
            fail();
        } catch (CancelledException e) {
            // expected
        }
        // A full download after the cancel checks that no leftover replies disturb the next
        // transfer.
        assertArrayEquals(data, download("file", 0, Long.MAX_VALUE));
        try {
            download("missing", 0, Long.MAX_VALUE);
            fail();
        } catch (IOException e) {
            assertEquals(2, code(e));
        }
    }

    /** Names that are not UTF-8 are listed with their bytes escaped and reach the same file when used again. */
    @Test
    public void nonUtf8NamesRoundTrip() throws Exception {
        // printf's octal escape creates a name whose last byte is not valid UTF-8.
        Process touch = new ProcessBuilder("sh", "-c", "printf x > \"$(printf 'caf\\351')\"").directory(dir).start();
        assertEquals(0, touch.waitFor());
        ArrayList<SftpEntry> entries = client.readDirectory(dir.getPath());
        assertEquals(1, entries.size());
        String name = entries.get(0).name;
        assertEquals("caf\udce9", name);
        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), download(name, 0, Long.MAX_VALUE));
        upload("é".getBytes(StandardCharsets.UTF_8), "é\udcff", -1, false, new ArrayList<>());
        ArrayList<String> names = new ArrayList<>();
        for (SftpEntry entry : client.readDirectory(dir.getPath())) names.add(entry.name);
        // Sorted because directory order is not fixed.
        names.sort(null);
        assertEquals(Arrays.asList("caf\udce9", "é\udcff"), names);
    }

    /** Once the server is gone, requests fail, the client is broken and transfers may be resumed. */
    @Test
    public void brokenConnection() throws Exception {
        // 2,000,000 bytes, so the download is still running when the progress callback kills the
        // server.
        Files.write(new File(dir, "file").toPath(), bytes(2000000));
        try {
            client.download(path("file"), () -> new ByteArrayOutputStream(), 0, position -> {
                server.destroyForcibly();
                return true;
            });
            fail();
        } catch (IOException e) {
            // The failure comes from the lost connection, not from a server status.
            assertFalse(e instanceof CodedIOException);
        }
        assertTrue(client.isBroken());
        // supportsResume is true once the connection is broken.
        assertTrue(client.supportsResume());
        try {
            client.stat(path("file"));
            fail();
        } catch (IOException e) {
            // Later requests fail at once with the closed-connection message.
            assertEquals("SFTP connection closed", e.getMessage());
        }
        // A connection that ends in the middle of a packet says the same.
        try {
            // The header announces 5 bytes but only 2 follow; the constructor already reads from
            // the stream, so the failure happens there.
            new SftpClient(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 2, 0}), OutputStream.nullOutputStream());
            fail();
        } catch (IOException e) {
            assertEquals("SFTP connection closed", e.getMessage());
        }
    }
}
