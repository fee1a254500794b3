/*
 * Checks SSH config text by running ssh against a temporary copy of it. writeTempConfigAndRun
 * writes the text to an owner-only temp file, passes that file to a Transformer and deletes the
 * file afterwards; runConfigCheck and hostsJumpingThrough load such a Transformer with their
 * inputs. dumpResolvedConfig runs ssh -G for one host on that file and hides the temp path in the
 * output. The other helpers gather host names to test, split a command argument into candidate
 * host names, and format results for display.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import it.ixtaria.rassh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SshConfigHelper {

    /**
     * A run of whitespace, shell metacharacters, commas, colons, slashes, at signs or brackets
     * counts as one separator between words.
     */
    public static final Regex SEPARATOR_PATTERN = new Regex("[\\s,;&|<>()`$@:/\\[\\]]+");

    /**
     * Captures the text inside each square-bracket pair, e.g. [db.lan] yields db.lan.
     */
    public static final Regex BRACKET_PATTERN = new Regex("\\[([^\\]]*)]");

    /**
     * Returns the given patterns, then the distinct plain host names from all Host lines, then the
     * sentinel unlisted.invalid, with duplicates removed across the whole list. The keyword is
     * matched ignoring case, and arguments that fail to parse count as empty.
     */
    public static final List validHostPatterns(SshConfig config, List patterns) {
        List entries = config.entries;
        ArrayList hostBlocks = new ArrayList();
        for (Object obj : entries) {
            if (AppUtils.equalsIgnoreCase(((HostSpec) obj).keyword, "Host")) {
                hostBlocks.add(obj);
            }
        }
        ArrayList args = new ArrayList();
        for (Object obj2 : hostBlocks) {
            HostSpec block = (HostSpec) obj2;
            String argText = block.arguments;
            Iterable arguments = KotlinUtils.parseArgs(argText);
            if (arguments == null) {
                arguments = EmptyList.INSTANCE;
            }
            IterableUtils.addAllTo(arguments, args);
        }
        ArrayList plainNames = new ArrayList();
        for (Object obj3 : args) {
            String arg = (String) obj3;
            if (SshConfig.isPlainHostName(arg)) {
                plainNames.add(obj3);
            }
        }
        // The sentinel comes last, so a host listed nowhere is checked too.
        return IterableUtils.distinct(IterableUtils.plusElement(IterableUtils.plus(patterns, IterableUtils.distinct(plainNames)), "unlisted.invalid"));
    }

    /**
     * Places the baseline text and both host lists in a BulkAction of kind 0, then runs it on a
     * temp copy of newConfigText and casts the result to a Pair.
     */
    public static final Pair runConfigCheck(VaultPaths paths, String newConfigText, List hostsToCheck, String baselineConfigText, List alwaysReportHosts) {
        BulkAction check = new BulkAction((byte) 0);
        check.fourth = paths;
        check.second = hostsToCheck;
        check.third = alwaysReportHosts;
        check.first = baselineConfigText;
        // The fence orders the field stores above before the action object is handed on.
        VarHandle.storeStoreFence();
        return (Pair) writeTempConfigAndRun(paths, newConfigText, check);
    }

    public static final Pair dumpResolvedConfig(VaultPaths paths, File tempFile, String host) {
        // Canonicalization is turned off, so the output for host does not depend on hostname
        // canonicalization.
        List cmd = KotlinUtils.listOf(new String[]{"ssh", "-G", "-F", tempFile.getPath(), "-o", "CanonicalizeHostname=no", "-o", "CanonicalizePermittedCNAMEs=none", host});
        String sshPath = paths.sshPath;
        List environment = paths.environment;
        File file = paths.home;
        String cwd = file.getPath();
        cwd.getClass();
        Pair result = AppUtils.runCommand(sshPath, cmd, environment, cwd);
        String dump = (String) result.first;
        int exitCode = ((Number) result.second).intValue();
        String path = tempFile.getPath();
        path.getClass();
        // The temp file path is replaced by the word config, so the output does not show the temp
        // file name.
        return new Pair(StringUtils.replaceText(dump, path, "config"), Integer.valueOf(exitCode));
    }

    /**
     * Returns null if the argument, once quotes and backslashes are removed, contains any of
     * $`~*?{} or has a word that starts with -. Otherwise each word and each bracketed group
     * appears twice in the result, whole and cut before its first dot, so db.example.org
     * contributes db.example.org and then db.
     */
    public static final ArrayList splitCommandArgs(String argument) {
        String quoteChars = "\"'\\";
        String expansionChars = "$`~*?{}";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < argument.length(); i++) {
            char c = argument.charAt(i);
            if (!StringUtils.containsChar(quoteChars, c)) {
                sb.append(c);
            }
        }
        String stripped = sb.toString();
        Regex separator = SEPARATOR_PATTERN;
        separator.getClass();
        StringUtils.checkLimit(0);
        Matcher matcher = ((Pattern) separator.value).matcher(stripped);
        List parts;
        // With no separator the whole stripped text is one word; otherwise the text between
        // matches becomes words, with an empty word at either end where a separator touches it.
        if (!matcher.find()) {
            parts = SshConfigUtils.toSingletonList(stripped.toString());
        } else {
            ArrayList list = new ArrayList(10);
            int start = 0;
            do {
                list.add(stripped.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            list.add(stripped.subSequence(start, stripped.length()).toString());
            parts = list;
        }
        // This check covers the whole stripped text, so an expansion character anywhere rejects
        // the argument.
        for (int i2 = 0; i2 < stripped.length(); i2++) {
            if (StringUtils.containsChar(expansionChars, stripped.charAt(i2))) {
                return null;
            }
        }
        if (!parts.isEmpty()) {
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                if (StringUtils.hasPrefix((String) it.next(), "-")) {
                    return null;
                }
            }
        }
        Regex bracket = BRACKET_PATTERN;
        bracket.getClass();
        if (stripped.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + stripped.length());
        }
        // Lazily walks every bracketed group of the stripped text
        Matcher groups = ((Pattern) bracket.value).matcher(stripped);
        // Bracket groups are added after all the words, so a bracketed name with no inner
        // separator appears both as a word and as a group.
        ArrayList allParts = new ArrayList(parts.size() + 10);
        allParts.addAll(parts);
        while (groups.find()) {
            allParts.add(groups.group(1));
        }
        ArrayList flattened = new ArrayList();
        int size = allParts.size();
        for (int i3 = 0; i3 < size; i3++) {
            String[] pair = new String[2];
            Object obj = allParts.get(i3);
            pair[0] = (String) obj;
            pair[1] = StringUtils.substringBefore(pair[0], ".");
            IterableUtils.addAllTo(SshConfigUtils.listOf(pair), flattened);
        }
        return flattened;
    }

    /**
     * Lists, through FileListTask kind 0, the hosts of config whose ProxyJump goes through host.
     */
    public static final List hostsJumpingThrough(VaultPaths paths, String config, String host) {
        FileListTask state = new FileListTask((byte) 0);
        state.name = config;
        state.primary = host;
        state.secondary = paths;
        VarHandle.storeStoreFence();
        return (List) writeTempConfigAndRun(paths, config, state);
    }

    /**
     * Formats a (host, reason) pair with config_refused; the unlisted.invalid sentinel is shown as
     * the config_unlisted text instead.
     */
    public static final String describeConfigResult(Context context, Pair result) {
        result.getClass();
        String host = (String) result.first;
        if (KotlinUtils.equalsNullable(host, "unlisted.invalid")) {
            host = context.getString(R.string.config_unlisted);
        }
        host.getClass();
        String description = context.getString(R.string.config_refused, host, result.second);
        description.getClass();
        return description;
    }

    /**
     * Joins the hosts with a comma and space, mapping each one through CopyCallback kind 2 with
     * the given context.
     */
    public static final String formatHostList(Context context, List hosts) {
        hosts.getClass();
        CopyCallback transform = new CopyCallback((byte) 2);
        transform.context = context;
        VarHandle.storeStoreFence();
        return IterableUtils.joinToString(hosts, ", ", null, transform, 30);
    }

    /**
     * The file is created in paths.tempDir and restricted to its owner before the config bytes are
     * written. It is deleted whether the action returns or throws, and the action's result is
     * returned as is.
     */
    public static final Object writeTempConfigAndRun(VaultPaths paths, String config, Transformer action) {
        try {
            File tempDir = paths.tempDir;
            File tempFile = File.createTempFile("config", ".check", tempDir);
            try {
                try {
                    String[] path = {tempFile.getPath()};
                    int radix = 8;
                    KotlinUtils.checkRadix(radix);
                    // 600 parsed in base 8 is 384, which is read and write for the owner only.
                    Os.chmod(path[0], Integer.parseInt("600", radix));
                } catch (ErrnoException errno) {
                    // The ErrnoException becomes an IOException, so the outer handler deletes the
                    // file and rethrows.
                    IOException exception = errno.rethrowAsIOException();
                    exception.getClass();
                    throw exception;
                }
                byte[] data = config.getBytes(StandardCharsets.UTF_8);
                data.getClass();
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    out.write(data);
                } catch (Throwable writeError) {
                    // On a write failure the stream is closed with the error attached, and the
                    // error is rethrown into the delete below.
                    SshConfigUtils.closeResource(out, writeError);
                    throw writeError;
                }
                out.close();
                Object result = action.transform(tempFile);
                tempFile.delete();
                return result;
            } catch (Throwable th) {
                tempFile.delete();
                throw th;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Lets checked IOExceptions leave writeTempConfigAndRun without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
