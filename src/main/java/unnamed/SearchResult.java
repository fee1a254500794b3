package unnamed;

public final class SearchResult {
    public int index;
    public PacketReader reader;
}
