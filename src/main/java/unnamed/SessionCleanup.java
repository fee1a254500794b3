package unnamed;

import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs on the handler after the process exits. It stores any host key message, closes the streams
 * and channel, then notifies exitListener.
 */
public final class SessionCleanup implements Runnable {
    public int exitCode;
    public SshSession session;

    @Override
    public final void run() {
        String host;
        session.alive = false;
        // On exit status 255, the kept output is searched for a host key change. Group 1 of the
        // first match becomes changedKeyHost, or null if nothing matches.
        if (exitCode == 255) {
            Regex regex = SshSession.HOST_KEY_CHANGED_PATTERN;
            // Same lock as the pty reader, so that outputTail and its count are read together.
            synchronized (session.emulator) {
                String tail = new String(session.outputTail, 0, session.outputTailLength, StandardCharsets.UTF_8);
                Matcher matcher = ((Pattern) regex.value).matcher(tail);
                matcher.getClass();
                RegexMatch regexMatch = null;
                if (matcher.find(0)) {
                    regexMatch = new RegexMatch(matcher, tail);
                }
                host = regexMatch == null ? null : (String) regexMatch.getGroups().get(1);
            }
            session.changedKeyHost = host;
        }
        try {
            OutputStream outputStream = session.pipeOutput;
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            InputStream inputStream = session.pipeInput;
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        SessionListener channel = session.channel;
        if (channel != null) {
            channel.onSessionUpdated();
        }
        session.exitListener.transform(session);
    }
}
