/*
 * A reply's type and a reader over its packet, placed past the id.
 */
package unnamed;

public final class SftpReply {
    public int type;
    public PacketReader body;
}
