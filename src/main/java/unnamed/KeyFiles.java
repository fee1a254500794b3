package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** The callers' other name of FileUtils2. */
public final class KeyFiles {
    public static final Set<String> EXTENSIONS = FileUtils2.knownSuffixes;

    private KeyFiles() {
    }

    public static List<String> listNames(File dir) {
        return FileUtils2.listNames(dir);
    }

    public static List<String> suffixesFor(String name, Collection<String> allNames) {
        return FileUtils2.suffixesOf(name, allNames);
    }
}
