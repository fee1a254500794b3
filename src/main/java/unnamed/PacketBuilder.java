package unnamed;

/** PacketWriter under the name some callers use. */
public final class PacketBuilder extends PacketWriter {
    public PacketBuilder(int type) {
        super(type);
    }
}
