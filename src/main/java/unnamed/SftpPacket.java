package unnamed;

/** PacketWriter under the name some callers use. */
public final class SftpPacket extends PacketWriter {
    public SftpPacket(int type) {
        super(type);
    }
}
