/*
 * Decodes big-endian values from a reply held in a byte array. readInt takes four bytes at
 * position and advances it, readLength reads a length and checks it against the bytes left,
 * readByteString copies that many bytes, and readAttributes reads a flag word and then only the
 * fields its bits select. Each read casts buffer to byte[], but the no-argument constructor stores
 * an ArrayList there instead.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

public final class PacketReader {
    public int position;
    public Object buffer;

    public PacketReader() {
        this.buffer=new ArrayList<>();
    }

    public PacketReader(int unused) {
    }

    // Reads a reply packet; buffer holds its bytes.
    public PacketReader(byte[] data) {
        this.buffer = data;
    }

   	public FileStat readAttributes() {
        int flags = readInt();
        // The two readInt calls run left to right, so the first word read becomes the high half of
        // the 64-bit size.
        Long size = ((flags & 0x1) != 0)
                ? Long.valueOf((((long) readInt() & 0xFFFFFFFFL) << 32) | ((long) readInt() & 0xFFFFFFFFL))
                : null;
        if ((flags & 0x2) != 0) { readInt(); readInt(); }  // uid, gid
        Integer mode = ((flags & 0x4) != 0) ? Integer.valueOf(readInt()) : null;
        Long mtime = null;
        if ((flags & 0x8) != 0) {
            readInt();  // atime
            mtime = Long.valueOf((long) readInt() & 0xFFFFFFFFL);
        }
        // Extension name and value pairs are read and dropped only to move position past them.
        if ((flags & 0x80000000) != 0) {
            int extensions = readInt();
            for (int i = 0; i < extensions; i++) {
                readByteString();
                readByteString();
            }
        }
        FileStat stat = new FileStat();
        stat.size = size;
        stat.mode = mode;
        stat.lastModified = mtime;
        VarHandle.storeStoreFence();
        return stat;
    }

    public byte[] readByteString() {
        int length = readLength();
        byte[] segment = ByteArrays.copyOfRange((byte[]) this.buffer,this.position,this.position+length);
        this.position+=length;
        return segment;
    }

    public int readLength() {
        int length = readInt();
        if (length >= 0) {
            // Comparing against the remaining count rather than position+length avoids int
            // overflow; for example, a length of 5 with 3 bytes left is reported as truncated.
            if (length <= ((byte[]) buffer).length - position) {
                return length;
            }
            ShellCommands.ioError("truncated packet");
            return 0;
        }
        ShellCommands.ioError("bad string length");
        return 0;
    }

public int readInt() {
        byte[] b = (byte[]) buffer;
        int i = position;
        if (4 <= b.length - i) {
            // Example: bytes 00 00 01 02 give 258.
            int result = ((b[i] & 0xFF) << 24) |
                    ((b[i + 1] & 0xFF) << 16) |
                    ((b[i + 2] & 0xFF) << 8) |
                    (b[i + 3] & 0xFF);
            position = i + 4;
            return result;
        }
        ShellCommands.ioError("truncated packet");
        return 0;
    }
}
