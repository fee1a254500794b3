package unnamed;

import java.util.List;

/** The import's name of KeyBundle, the config made from a backup. */
public final class ImportedConfig extends KeyBundle {
    public ImportedConfig(String text, List items, String source, List extra) {
        super(text, items, source, extra);
    }
}
