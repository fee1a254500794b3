/*
 * Reads the key folder through java.io.File. listNames finds the key names, suffixesOf decides
 * which companion files belong to a name, and the remaining methods read or test one name.
 * knownSuffixes is the only list of companion suffixes; listNames, suffixesOf, isTracked and
 * hasKnownSuffix all consult it, so adding a suffix changes what counts as a key everywhere. None
 * of the methods write files.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Key files: a key "name" is the private key file keyDir/name; its companions are name plus a
 * known suffix (the public key and the certificate ssh looks for beside it).
 */
public final class KeyFiles {
    /**
     * LinkedHashSet keeps the order ".pub" then "-cert.pub", so suffixesOf returns them in that
     * order. A "-cert.pub" name also ends with ".pub", so it already matches the first suffix.
     */
    public static final Set<String> knownSuffixes = new LinkedHashSet<>(List.of(".pub", "-cert.pub"));

    private KeyFiles() {
    }

    /** The key names in dir: its files, less the companions and the hidden ones, sorted. */
    public static List<String> listNames(File dir) {
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null when dir is missing, is not a directory, or cannot be read; the
        // result is then an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && !name.startsWith(".") && !hasKnownSuffix(name)) {
                    names.add(name);
                }
            }
        }
        // String order compares UTF-16 code units, so "Zed" sorts before "alpha".
        Collections.sort(names);
        return names;
    }

    /**
     * The suffixes whose files belong to name: name + suffix is not the companion of a longer
     * name in allNames (with keys "id" and "id-cert", "id-cert.pub" is the latter's).
     */
    public static List<String> suffixesOf(String name, Collection<String> allNames) {
        ArrayList<String> suffixes = new ArrayList<>();
        for (String suffix : knownSuffixes) {
            String file = name + suffix;
            boolean other = false;
            for (String owner : allNames) {
                // Trace with name "id" and allNames {"id", "id-cert"}. For "-cert.pub", the file
                // "id-cert.pub" starts with the longer "id-cert", and the remainder ".pub" is a
                // known suffix, so it is skipped. For ".pub", "id.pub" does not start with
                // "id-cert" and is kept, giving [".pub"].
                if (owner.length() > name.length() && file.startsWith(owner)
                        && knownSuffixes.contains(file.substring(owner.length()))) {
                    other = true;
                }
            }
            if (!other) {
                suffixes.add(suffix);
            }
        }
        return suffixes;
    }

    /** The public key's text (name.pub), or null when there is none. */
    public static String readPublicKey(File dir, String name) {
        File file = new File(dir, name + ".pub");
        try {
            // A missing file gives "", and trim turns whitespace-only text into "", so both map to
            // null. A read error also returns null, so callers cannot tell a missing file from an
            // unreadable one.
            String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether name.pub was made from the key file as it is now (it is not older). */
    public static boolean isDerived(File dir, String name) {
        File pub = new File(dir, name + ".pub");
        // Equal times count as derived. File.lastModified gives 0 for a missing file, so a .pub
        // with no key file beside it also passes.
        return pub.isFile() && pub.lastModified() >= new File(dir, name).lastModified();
    }

    /** Whether name is taken: by one of occupied or by a file in dir. */
    public static boolean isDuplicate(File dir, String name, Collection<String> occupied) {
        // occupied is checked first, so no disk access happens when the name is already there;
        // exists also counts directories.
        return occupied.contains(name) || new File(dir, name).exists();
    }

    /** Whether a session's command is a key name (a key being made or derived). */
    public static boolean isTracked(String command) {
        // Null, empty, hidden and companion names are rejected first; then every character must be
        // in FileNames.ALLOWED_CHARS, so "id_ed25519" passes and "my key" fails on the space.
        if (command == null || command.isEmpty() || command.startsWith(".") || hasKnownSuffix(command)) {
            return false;
        }
        for (int i = 0; i < command.length(); i++) {
            if (!FileNames.ALLOWED_CHARS.contains(command.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A plain endsWith test, so "x.pub" counts as a companion even when no key "x" exists.
     */
    public static boolean hasKnownSuffix(String name) {
        for (String suffix : knownSuffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
