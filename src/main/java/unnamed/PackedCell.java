package unnamed;

public abstract class PackedCell {
    public static final int NONE = 0;
    public static final long EMPTY = pack(33554432, 33554432, 0);

    // 26 bits for each of the first two values, the third from bit 52 on
    public static long pack(int foreground, int background, int flags) {
        return (background & 0x3ffffffL) << 26 | foreground & 0x3ffffffL | (long) flags << 52;
    }

    public static int makeColor(int red, int green, int blue) {
        return SshConfigUtils.coerceIn(red, 0, 255) << 16 | 0x1000000 | SshConfigUtils.coerceIn(green, 0, 255) << 8 | SshConfigUtils.coerceIn(blue, 0, 255);
    }
}
