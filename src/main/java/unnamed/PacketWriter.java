/*
 * Builds one length-prefixed binary packet. The body is written through out into an in-memory
 * buffer. flushTo then writes a 4-byte length, the type byte, an optional 4-byte id, the body and
 * an optional length-prefixed payload. writeUtf stores strings as length-prefixed UTF-8, turning
 * lone surrogates in U+DC80..U+DCFF back into single raw bytes, so byte strings that are not valid
 * UTF-8 survive.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
    public Integer id;
    public byte[] payload;
    /**
     * Only the first payloadLength bytes of payload are sent.
     */
    public int payloadLength;
    public final byte type;
    public final ByteArrayOutputStream buffer;
    public final DataOutputStream out;

    public PacketWriter(int type) {
        this.type = (byte) type;
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
    }

    /**
     * Writes a big-endian 4-byte length and then the bytes, so a 3-byte array takes 7 bytes in the
     * body.
     */
    public static void writeBlock(PacketWriter packetWriter, byte[] bytes) throws IOException {
        int length = bytes.length;
        DataOutputStream out = packetWriter.out;
        out.writeInt(length);
        out.write(bytes, 0, length);
    }

    public final void writeUtf(String str) {
        try {
            str.getClass();
            int i = 0;
            // A string that contains NUL is not encoded. It goes to ShellCommands.ioError, and
            // nothing is written.
            if (!StringUtils.containsChar(str, '\0')) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(str.length());
                int length = str.length();
                int start = 0;
                for (; i < length; i++) {
                    char ch = str.charAt(i);
                    // A lone low surrogate U+DC80..U+DCFF stands for one raw byte
                    if ('\udc80' <= ch && ch < '\udd00'
                            && (i == 0 || !Character.isHighSurrogate(str.charAt(i - 1)))) {
                        // The text since the previous raw byte is flushed as UTF-8 first, so the
                        // output keeps the string's order.
                        byte[] bytes = str.substring(start, i).getBytes(StandardCharsets.UTF_8);
                        bytes.getClass();
                        stream.write(bytes);
                        // Subtracting 0xDC00 recovers the byte, for example U+DCFF becomes 0xFF
                        // and U+DC80 becomes 0x80.
                        stream.write(ch - 56320);
                        start = i + 1;
                    }
                }
                // Encodes the text after the last raw byte, or the whole string if there was none.
                byte[] bytes = str.substring(start).getBytes(StandardCharsets.UTF_8);
                bytes.getClass();
                stream.write(bytes);
                byte[] byteArray = stream.toByteArray();
                byteArray.getClass();
                writeBlock(this, byteArray);
                return;
            }
            ShellCommands.ioError("");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void flushTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        bufferedOutputStream.getClass();
        // The header after the length field is the type byte alone, or the type byte plus a 4-byte
        // id.
        int headerLength = this.id == null ? 1 : 5;
        DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
        ByteArrayOutputStream buffer = this.buffer;
        // The length counts everything after itself. A 10-byte body with an id and a 3-byte
        // payload gives 10 + 5 + 3 + 4 = 22.
        dataOutputStream.writeInt(buffer.size() + headerLength + (this.payload != null ? payloadLength + 4 : 0));
        dataOutputStream.writeByte(type);
        Number id = this.id;
        if (id != null) {
            dataOutputStream.writeInt(id.intValue());
        }
        // DataOutputStream does no buffering of its own, so mixing its writes with direct writes
        // keeps the bytes in order. Nothing is flushed here, so the caller must flush the stream.
        buffer.writeTo(bufferedOutputStream);
        byte[] payload = this.payload;
        if (payload != null) {
            dataOutputStream.writeInt(payloadLength);
            bufferedOutputStream.write(payload, 0, payloadLength);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
