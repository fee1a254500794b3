/*
 * Builds every path and the process environment once, in the constructor, from the Context.
 * prepare() must run before any program starts: it makes the folders private and points bin's
 * links at the native libraries. The static helpers create, read and replace the ssh config, and
 * restrictPermissions is shared with Vault for its own file.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app keeps its files and finds its programs. The ssh programs are the APK's native
 * libraries (libssh.so, libssh-add.so, ...); prepare() links them under their own names in bin,
 * which the environment's PATH names, so a shell finds ssh and ssh-add by name. home is the
 * working directory of every process, with the ssh config in home/.ssh/config.
 */
public final class VaultPaths {
    /** Program names and the native library each is shipped as. */
    public static final String[] PROGRAMS = {"ssh", "ssh-add", "ssh-agent", "ssh-keygen"};

    public final String sshPath;
    public final String libDir;
    public final File bin;
    public final File home;
    public final File tempDir;
    public final File runtimeDir;
    public final File keyDir;
    public final File config;
    public final List<String> environment;

    public VaultPaths(Context context) {
        File files = context.getFilesDir();
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        // Falls back to the app's files folder when no native library folder is known.
        this.libDir = nativeDir != null ? nativeDir : files.getPath();
        this.sshPath = new File(libDir, "libssh.so").getPath();
        this.bin = new File(files, "bin");
        this.home = new File(files, "home");
        this.tempDir = new File(context.getCacheDir(), "tmp");
        this.runtimeDir = new File(files, "run");
        this.keyDir = new File(files, "keys");
        this.config = new File(home, ".ssh/config");
        ArrayList<String> env = new ArrayList<>();
        // bin comes first in PATH, so these links are found before any system ssh. RASSH_AGENT is
        // the socket path that buildArgs' script uses for the agent.
        env.add("PATH=" + bin.getPath() + ":/system/bin:/bin:/usr/bin");
        env.add("HOME=" + home.getPath());
        env.add("TMPDIR=" + tempDir.getPath());
        env.add("RASSH_AGENT=" + new File(runtimeDir, "agent.sock").getPath());
        env.add("TERM=xterm-256color");
        this.environment = env;
    }

    /** Makes the private folders and the links to the programs. */
    public final void prepare() throws ErrnoException {
        // chmod runs on every folder each time, even on existing ones, so a folder with wider
        // permissions is narrowed again. mkdirs' result is not checked, so chmod's ErrnoException
        // is what reports a folder that could not be made.
        for (File dir : new File[]{bin, home, new File(home, ".ssh"), tempDir, runtimeDir, keyDir}) {
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            Os.chmod(dir.getPath(), 0700);
        }
        for (String name : PROGRAMS) {
            File link = new File(bin, name);
            String target = new File(libDir, "lib" + name + ".so").getPath();
            // A link is remade only when it does not already point at target. readLink returns
            // null for a missing path or one that is not a link, and null never equals target.
            if (!target.equals(readLink(link))) {
                // The old entry must be removed first because symlink refuses to replace an
                // existing path.
                link.delete();
                Os.symlink(target, link.getPath());
            }
        }
    }

    private static String readLink(File link) {
        try {
            return Os.readlink(link.getPath());
        } catch (ErrnoException e) {
            return null;
        }
    }

    /** Creates the config file when it is missing and keeps it private. */
    public static final void prepareConfig(File config) throws IOException {
        File dir = config.getParentFile();
        // A null parent means the config sits in the current folder, so no folder needs to be
        // made.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("mkdir " + dir);
        }
        // An existing file is kept as it is, and only its permissions are narrowed.
        if (!config.exists() && !config.createNewFile()) {
            throw new IOException("create " + config);
        }
        restrictPermissions(config);
    }

    /** Gives the owner alone read and write access (and search, for a folder); a missing file has none to give. */
    public static final void restrictPermissions(File file) throws IOException {
        // A missing file is skipped silently rather than reported.
        if (!file.exists()) {
            return;
        }
        try {
            // 0600 for files and 0700 for folders: owner only, with search added for folders.
            Os.chmod(file.getPath(), file.isDirectory() ? 0700 : 0600);
        } catch (ErrnoException e) {
            throw e.rethrowAsIOException();
        }
    }

    /** The text of the ssh config under home, empty when there is none. */
    public static final String readConfigText(File home) {
        File file = new File(home, ".ssh/config");
        // A missing config reads as empty text rather than as an error.
        if (!file.exists()) {
            return "";
        }
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return SshConfigUtils.readFully(reader);
        } catch (IOException e) {
            // Thrown undeclared, as the tasks that call this expect.
            throw VaultPaths.<RuntimeException>sneakyThrow(e);
        }
    }

    /** The text of the config, for callers that handle its IOException. */
    public final String readConfig() throws IOException {
        return readConfigText(home);
    }

    /**
     * The unchecked cast is erased at run time, so the IOException is rethrown as it is.
     */
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Writes the config through a private temporary file that replaces it at once. */
    public final void writeConfig(String text) throws IOException {
        prepareConfig(config);
        // The temp file is created in the config's own folder, so the rename stays on one file
        // system and replaces the config in one step.
        File temp = File.createTempFile("config", ".new", config.getParentFile());
        try {
            // Narrowed before the text is written, so the config's contents never sit in a file
            // others can read.
            restrictPermissions(temp);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(config)) {
                throw new IOException("rename " + temp + " to " + config);
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes a
            // leftover after a failure.
            temp.delete();
        }
    }
}
