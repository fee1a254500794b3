/*
 * Stateless static helpers for string checks, running a local process, opening documents, parsing
 * ProxyJump hops, reading files and mapping a class reference to its object class.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import it.ixtaria.rassh.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Static helpers shared by the app's screens and tasks. */
public abstract class AppUtils extends IoUtils {
    /** Equal ignoring case; two nulls are equal, a null and a string are not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Runs exe with argv (argv[0] is only the program's display name), the environment env
     * ("NAME=value" entries) and the working directory cwd, with no input. Returns the output,
     * standard error included, and the exit status. An IOException is thrown undeclared.
     */
    public static Pair runCommand(String exe, List argv, List env, String cwd) {
        try {
            ArrayList<String> command = new ArrayList<>();
            command.add(exe);
            // Starting at 1 skips argv[0]; exe itself becomes the first word, so the display name
            // never reaches the process.
            for (int i = 1; i < argv.size(); i++) {
                command.add((String) argv.get(i));
            }
            ProcessBuilder builder = new ProcessBuilder(command).directory(new File(cwd))
                .redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Map<String, String> environment = builder.environment();
            // Clearing first means the child sees only the env entries, nothing inherited from
            // this app.
            environment.clear();
            for (Object entry : env) {
                String text = (String) entry;
                // Each entry must contain '='. It is split at the first one, so "A=b=c" gives A
                // the value "b=c", and an entry without '=' makes substring throw.
                int equals = text.indexOf('=');
                environment.put(text.substring(0, equals), text.substring(equals + 1));
            }
            Process process = builder.start();
            String output;
            try (InputStream in = process.getInputStream()) {
                // All output is read before waitFor, so a child that writes more than the pipe
                // holds is never left blocked waiting for a reader.
                output = new String(ByteUtils.readBytes(in), StandardCharsets.UTF_8);
            }
            try {
                return new Pair(output, process.waitFor());
            } catch (InterruptedException e) {
                // The child is killed, and the InterruptedIOException is caught by the IOException
                // handler below and rethrown unchecked.
                process.destroy();
                throw new InterruptedIOException(e.getMessage());
            }
        } catch (IOException e) {
            throw AppUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so no throws clause is needed; the cast
     * is erased at run time and the original checked exception propagates unchanged.
     */
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Opens a document, such as a written backup, in an app that views it. */
    public static void openUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            SshConfigUtils.showMessage(activity, activity.getString(R.string.no_browser, uri.toString()));
        }
    }

    /** True when keyword names the option name, compared as ssh does, ignoring case. */
    public static boolean matchesKeyword(String keyword, String name) {
        return keyword.equalsIgnoreCase(name);
    }

    /** The host of a ProxyJump hop written [user@]host[:port]. */
    public static String extractHost(String hop) {
        // Example: "user@example:2222" drops everything up to the last '@' and then from the last
        // ':', giving "example"; with no '@' or ':' the hop is kept whole.
        String host = hop.substring(hop.lastIndexOf('@') + 1);
        int colon = host.lastIndexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    /** The whole file; ByteUtils reads it. */
    public static byte[] readBytes(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return ByteUtils.readBytes(in);
        }
    }

    /** The class of a reference, with a primitive type given as its wrapper class. */
    public static Class javaObjectType(ClassReference reference) {
        // wrap() turns a primitive into its wrapper, so int.class gives Integer.class, while a
        // reference class comes back as itself.
        return java.lang.invoke.MethodType.methodType(reference.jclass).wrap().returnType();
    }
}
