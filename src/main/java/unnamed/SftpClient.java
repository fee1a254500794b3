/*
 * Speaks SFTP version 3 over a pair of streams. Every request is a length-prefixed packet with a
 * type and a request id, and readReply requires the next reply to carry the id it expects. The
 * constructor performs the INIT/VERSION handshake. Operations build requests with PacketWriter,
 * send them through sendRequest, and parse replies with PacketReader after checkReply or
 * checkStatus. A stream failure or a mismatched id sets broken, after which sendRequest refuses
 * all work. exists and write pipeline several requests before reading their in-order replies.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * SFTP version 3 client over the stdin and stdout of an ssh process started with the sftp
 * subsystem. Replies arrive in request order, so each one must be read before a later one. The
 * client's monitor is the lock: its methods are synchronized, and callers that pair sendRequest
 * with readReply, or send a series of requests, hold it around the whole exchange.
 */
public class SftpClient {
    private final DataInputStream in;
    private final BufferedOutputStream out;
    /**
     * Request ids count up from 0, one per sendRequest.
     */
    private int nextId;
    // Set once a stream failed or a reply came out of step; nothing more is sent then.
    private volatile boolean broken;

    /**
     * Sends INIT for version 3 and waits for VERSION, which arrives only once ssh has
     * authenticated and started the subsystem.
     */
    public SftpClient(InputStream input, OutputStream output) throws IOException {
        this.in = new DataInputStream(new BufferedInputStream(input, 65536));
        this.out = new BufferedOutputStream(output, 65536);
        // Type 1 is SSH_FXP_INIT; its only field is the client version, 3.
        PacketWriter init = new PacketWriter(1);
        init.out.writeInt(3);
        try {
            init.flushTo(out);
            out.flush();
            byte[] packet = readPacket();
            // 2 is SSH_FXP_VERSION; it carries the server's version, then extension pairs.
            if (packet[0] != 2 || packet.length < 5) {
                throw new IOException("not an SFTP server");
            }
        } catch (IOException e) {
            // A failed handshake marks the client broken before rethrowing, so nothing is sent on
            // it later.
            broken = true;
            throw e;
        }
    }

    public boolean isBroken() {
        return broken;
    }

    /**
     * A resume record is worth keeping when the transfer stopped because the connection failed,
     * not because the server refused it.
     */
    public boolean supportsResume() {
        // True only after a stream failure or an out-of-step reply.
        return broken;
    }

    /** Gives the packet the next request id, writes it and returns the id, without waiting. */
    public synchronized int sendRequest(PacketWriter packet) throws IOException {
        // A broken connection is refused at once, since its stream position is unknown.
        if (broken) {
            throw new IOException("SFTP connection closed");
        }
        // The id is taken before the write, so a failed write still uses it up; the client is
        // broken then anyway.
        int id = nextId++;
        packet.id = id;
        try {
            // The whole packet is on the wire when this returns, so the caller can refill a
            // payload buffer right after.
            packet.flushTo(out);
            out.flush();
        } catch (IOException e) {
            broken = true;
            throw e;
        }
        return id;
    }

    /** Reads the next reply, which must answer request id. Its body starts after the id. */
    public synchronized SftpReply readReply(int id) throws IOException {
        byte[] packet;
        try {
            packet = readPacket();
        } catch (IOException e) {
            broken = true;
            throw e;
        }
        SftpReply reply = new SftpReply();
        // The type is masked to 0..255, so it is never negative.
        reply.type = packet[0] & 0xFF;
        reply.body = new PacketReader(packet);
        // Position 1 skips the type byte. The id fills bytes 1 to 4, so the body starts at
        // position 5.
        reply.body.position = 1;
        // The length test runs first, so readInt never reads past a packet shorter than type plus
        // id. A wrong id would match every later reply to the wrong request, so the client is
        // marked broken.
        if (packet.length < 5 || reply.body.readInt() != id) {
            broken = true;
            throw new IOException("SFTP reply out of order");
        }
        return reply;
    }

    private byte[] readPacket() throws IOException {
        try {
            // Each packet is a 4-byte big-endian length, followed by that many bytes starting with
            // the type.
            int length = in.readInt();
            // Replies are at most a READ's data plus headers; 256 KiB bounds what a server sends.
            if (length < 1 || length > 262144) {
                throw new IOException("bad SFTP packet length " + length);
            }
            byte[] packet = new byte[length];
            in.readFully(packet);
            return packet;
        } catch (EOFException e) {
            throw new EOFException("SFTP connection closed");
        }
    }

    /** One round trip: sends the request and returns its reply. */
    public synchronized SftpReply send(PacketWriter packet) throws IOException {
        // Synchronized, so no other thread's request can come between this send and its reply.
        return readReply(sendRequest(packet));
    }

    /**
     * Returns when the reply has the expected type. A STATUS reply becomes a CodedIOException with
     * its code (2 is no such file); any other type is a protocol error.
     */
    public static void checkReply(SftpReply reply, int expectedType) throws IOException {
        if (reply.type == expectedType) {
            return;
        }
        // 101 is SSH_FXP_STATUS.
        if (reply.type == 101) {
            throw statusError(reply);
        }
        throw new IOException("unexpected SFTP reply " + reply.type);
    }

    /** Expects a STATUS reply with code 0 (OK). */
    public static void checkStatus(SftpReply reply) throws IOException {
        checkReply(reply, 101);
        // Rewinds to the status code right after the id.
        reply.body.position = 5;
        // Any nonzero code, EOF (1) included, becomes an SftpException.
        if (reply.body.readInt() != 0) {
            throw statusError(reply);
        }
    }

    private static SftpException statusError(SftpReply reply) throws IOException {
        PacketReader body = reply.body;
        // A STATUS body is a 4-byte code, then the message string; a language tag after it is not
        // read.
        body.position = 5;
        int code = body.readInt();
        String message = decodeText(body.readByteString());
        // An empty message is replaced by the bare code, for example "SFTP status 4".
        return new SftpException(message.isEmpty() ? "SFTP status " + code : message, code);
    }

    /**
     * UTF-8, except that each byte that is not part of valid UTF-8 becomes the lone surrogate
     * U+DC80..U+DCFF, which PacketWriter.writeUtf turns back into the same byte.
     */
    public static String decodeText(byte[] bytes) {
        // REPORT makes the decoder stop at each bad byte, so the loop below can map that byte
        // itself.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer input = ByteBuffer.wrap(bytes);
        // One char per byte is enough: valid UTF-8 never yields more chars than bytes, and each
        // bad byte yields one char.
        CharBuffer output = CharBuffer.allocate(bytes.length);
        while (true) {
            // endOfInput is true, so a sequence cut off at the end is also reported as malformed.
            CoderResult result = decoder.decode(input, output, true);
            if (!result.isError()) {
                break;
            }
            // result.length() bytes at the input position are bad. Each one is consumed and stored
            // as 0xDC00 plus its value. Example: bytes 0x66 0xFF give "f" then U+DCFF.
            for (int i = 0; i < result.length(); i++) {
                output.put((char) (0xDC00 + (input.get() & 0xFF)));
            }
        }
        decoder.flush(output);
        output.flip();
        return output.toString();
    }

    private SftpReply request(int type, String path) throws IOException {
        PacketWriter packet = new PacketWriter(type);
        packet.writeUtf(path);
        return send(packet);
    }

    private SftpReply request(int type, byte[] handle) throws IOException {
        PacketWriter packet = new PacketWriter(type);
        PacketWriter.writeBlock(packet, handle);
        return send(packet);
    }

    /** REALPATH: the absolute form of path, for example the home folder for ".". */
    public synchronized String canonicalPath(String path) throws IOException {
        // 16 is SSH_FXP_REALPATH, answered by NAME (104) with one name.
        SftpReply reply = request(16, path);
        // NAME starts with a count. Only the first name is read; its longname and attributes are
        // left unread.
        checkReply(reply, 104);
        // With a count of 0 there would be no name to read.
        if (reply.body.readInt() < 1) {
            throw new IOException("empty reply");
        }
        return decodeText(reply.body.readByteString());
    }

    /** OPENDIR, READDIR until end of file, CLOSE. */
    public synchronized ArrayList<SftpEntry> readDirectory(String path) throws IOException {
        // 11 is SSH_FXP_OPENDIR, answered by HANDLE (102).
        SftpReply reply = request(11, path);
        checkReply(reply, 102);
        // The HANDLE string is passed on, and parseEntries takes over closing it.
        return parseEntries(reply.body.readByteString());
    }

    /** Reads the open directory handle to its end, then closes it. "." and ".." are left out. */
    public synchronized ArrayList<SftpEntry> parseEntries(byte[] handle) throws IOException {
        ArrayList<SftpEntry> entries = new ArrayList<>();
        try {
            while (true) {
                // 12 is SSH_FXP_READDIR; a STATUS of 1 (EOF) ends the listing.
                SftpReply reply = request(12, handle);
                // A STATUS reply is first checked for EOF. Any other status code falls through to
                // checkReply, which throws it.
                if (reply.type == 101) {
                    reply.body.position = 5;
                    if (reply.body.readInt() == 1) {
                        break;
                    }
                }
                checkReply(reply, 104);
                PacketReader body = reply.body;
                // Each NAME reply holds count entries of name, longname and attributes. The loop
                // keeps asking until EOF, so entries may come over several replies.
                int count = body.readInt();
                for (int i = 0; i < count; i++) {
                    SftpEntry entry = new SftpEntry();
                    entry.name = decodeText(body.readByteString());
                    body.readByteString();  // longname, an ls -l line
                    entry.attributes = body.readAttributes();
                    if (!entry.name.equals(".") && !entry.name.equals("..")) {
                        entries.add(entry);
                    }
                }
            }
        } catch (IOException e) {
            // On failure the handle is closed if possible, and a close error is attached to the
            // original exception.
            closeQuietly(handle, e);
            throw e;
        }
        // The handle is closed only after EOF. A failing close throws even though the listing was
        // read.
        closeHandle(handle);
        return entries;
    }

    /** CLOSE of a file or directory handle. */
    public synchronized void closeHandle(byte[] handle) throws IOException {
        // 4 is SSH_FXP_CLOSE.
        checkStatus(request(4, handle));
    }

    private void closeQuietly(byte[] handle, Throwable cause) {
        // A broken client would refuse the CLOSE request, so the close is not tried.
        if (!broken) {
            try {
                closeHandle(handle);
            } catch (IOException e) {
                cause.addSuppressed(e);
            }
        }
    }

    /** STAT, following symbolic links; a missing path fails with code 2. */
    public synchronized FileStat stat(String path) throws IOException {
        // 17 is SSH_FXP_STAT, answered by ATTRS (105).
        SftpReply reply = request(17, path);
        checkReply(reply, 105);
        // An ATTRS body is only the attribute block.
        return reply.body.readAttributes();
    }

    /** LSTAT: a symbolic link itself, even one whose target is missing. */
    public synchronized FileStat lstat(String path) throws IOException {
        // 7 is SSH_FXP_LSTAT, also answered by ATTRS.
        SftpReply reply = request(7, path);
        checkReply(reply, 105);
        return reply.body.readAttributes();
    }

    /**
     * Whether each path exists (LSTAT), in the order given. Requests are pipelined in batches; a
     * failure other than no such file is thrown once the batch's replies are read.
     */
    public synchronized ArrayList<Boolean> exists(List<String> paths) throws IOException {
        ArrayList<Boolean> result = new ArrayList<>(paths.size());
        // Batches of 64 limit the replies in flight. Example: 150 paths go out as 0..63, 64..127
        // and 128..149.
        for (int start = 0; start < paths.size(); start += 64) {
            int end = Math.min(paths.size(), start + 64);
            int[] ids = new int[end - start];
            for (int i = start; i < end; i++) {
                PacketWriter packet = new PacketWriter(7);
                packet.writeUtf(paths.get(i));
                // Requests are sent back to back without waiting; the ids record the order in
                // which replies must be read.
                ids[i - start] = sendRequest(packet);
            }
            IOException failure = null;
            // Every reply in the batch is read before anything is thrown, which keeps the
            // connection in step.
            for (int id : ids) {
                try {
                    checkReply(readReply(id), 105);
                    result.add(true);
                } catch (CodedIOException e) {
                    // Only STATUS errors are caught; a stream failure or out-of-order reply
                    // propagates at once. The first error other than code 2 is kept, and the path
                    // is still recorded as false.
                    if (e.code != 2 && failure == null) {
                        failure = e;
                    }
                    result.add(false);
                }
            }
            if (failure != null) {
                // Results of this batch and earlier ones are lost with the throw.
                throw failure;
            }
        }
        return result;
    }

    private byte[] open(String path, int flags) throws IOException {
        // 3 is SSH_FXP_OPEN: path, pflags, then an empty attribute block.
        PacketWriter packet = new PacketWriter(3);
        packet.writeUtf(path);
        packet.out.writeInt(flags);
        // Attribute flags of 0 mean the block carries no attributes.
        packet.out.writeInt(0);
        SftpReply reply = send(packet);
        checkReply(reply, 102);
        return reply.body.readByteString();
    }

    /**
     * Copies the remote file from offset into the stream that opener supplies once the file is
     * open, and closes that stream. onProgress gets the position reached after each block; false
     * cancels with CancelledException.
     */
    public synchronized void download(String path, Task opener, long offset, Transformer onProgress) throws IOException {
        // 1 is SSH_FXF_READ.
        byte[] handle = open(path, 1);
        // opener runs only after the remote open succeeded, so no local stream is made for a file
        // that cannot be opened.
        OutputStream output = null;
        try {
            output = (OutputStream) opener.execute();
            // Example: offset 65536 skips the first two 32 KiB blocks.
            long position = offset;
            while (true) {
                // 5 is SSH_FXP_READ: handle, 64-bit offset, length. DATA (103) or STATUS EOF.
                PacketWriter packet = new PacketWriter(5);
                PacketWriter.writeBlock(packet, handle);
                packet.out.writeLong(position);
                // The server may send fewer bytes than asked for; position advances by the count
                // that arrived.
                packet.out.writeInt(32768);
                SftpReply reply = send(packet);
                if (reply.type == 101) {
                    reply.body.position = 5;
                    if (reply.body.readInt() == 1) {
                        break;
                    }
                }
                checkReply(reply, 103);
                PacketReader body = reply.body;
                int length = body.readLength();
                // The data is written straight from the reply's buffer, starting at the current
                // position.
                output.write((byte[]) body.buffer, body.position, length);
                position += length;
                // false from onProgress throws CancelledException, which the catch handles like
                // any failure.
                if (!(Boolean) onProgress.transform(position)) {
                    throw new CancelledException();
                }
            }
            // Closed inside the try, so a failing close also goes through the cleanup below.
            output.close();
        } catch (Throwable e) {
            // Throwable is caught, so cancellation and runtime errors also close the handle and
            // the stream before rethrowing.
            closeQuietly(handle, e);
            if (output != null) {
                try {
                    output.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            throw e;
        }
        // The handle is closed only when the whole copy succeeded.
        closeHandle(handle);
    }

    /**
     * Uploads input to remotePath. A new upload (resumeOffset -1) creates the file, truncating an
     * existing one only when overwrite is set. A resumed one keeps the file and continues from the
     * smaller of resumeOffset and the remote size, reading the input up to there first. listener
     * gets the start position first and then each position reached; false cancels. Up to 2 MiB of
     * writes are sent ahead of their replies.
     */
    public synchronized void write(InputStream input, String remotePath, ConflictState listener, long resumeOffset,
            boolean overwrite) throws IOException {
        // pflags: 2 WRITE, 8 CREAT, 0x10 TRUNC, 0x20 EXCL.
        int flags = 2 | 8 | (resumeOffset >= 0 ? 0 : overwrite ? 0x10 : 0x20);
        // Examples: a new upload opens with 0x1A when overwrite is set, or 0x2A otherwise, where
        // an existing file fails the open. A resume opens with 0x0A.
        byte[] handle = open(remotePath, flags);
        // Ids of writes whose STATUS has not been read yet, oldest first.
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        byte[] buffer = new byte[32768];
        try {
            long position = 0;
            // resumeOffset 0 skips FSTAT and starts at 0 on the kept file.
            if (resumeOffset > 0) {
                // 8 is SSH_FXP_FSTAT.
                SftpReply reply = request(8, handle);
                checkReply(reply, 105);
                Long size = reply.body.readAttributes().size;
                // Never past the remote size. Example: resumeOffset 100000 with a remote size of
                // 65536 gives 65536; a missing size gives 0.
                long start = Math.min(resumeOffset, size != null ? size : 0);
                // Input is read and discarded up to start, because those bytes are already remote.
                // An early end of input leaves position smaller.
                while (position < start) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, start - position));
                    if (read < 0) {
                        break;
                    }
                    position += read;
                }
            }
            if (!(Boolean) listener.transform(position)) {
                throw new CancelledException();
            }
            while (true) {
                int read = input.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                // 6 is SSH_FXP_WRITE: handle, 64-bit offset, data.
                PacketWriter packet = new PacketWriter(6);
                PacketWriter.writeBlock(packet, handle);
                packet.out.writeLong(position);
                // The buffer can be refilled on the next read, because sendRequest has written the
                // whole packet before it returns.
                packet.payload = buffer;
                packet.payloadLength = read;
                pending.add(sendRequest(packet));
                position += read;
                // At 64 outstanding 32 KiB writes, 2 MiB in all, the oldest reply is read before
                // more data is sent; a refused write surfaces here.
                if (pending.size() >= 64) {
                    checkStatus(readReply(pending.remove()));
                }
                if (!(Boolean) listener.transform(position)) {
                    throw new CancelledException();
                }
            }
            // All remaining STATUS replies are checked before CLOSE.
            while (!pending.isEmpty()) {
                checkStatus(readReply(pending.remove()));
            }
        } catch (Throwable e) {
            // Reads the replies still due, so the connection stays in step.
            while (!broken && !pending.isEmpty()) {
                try {
                    // Only the order matters, so contents are ignored. A read failure marks the
                    // client broken and ends the loop.
                    readReply(pending.remove());
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            closeQuietly(handle, e);
            throw e;
        }
        closeHandle(handle);
    }
}
