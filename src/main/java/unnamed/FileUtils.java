/*
 * Helpers for size-checked file reading and strict UTF-8 decoding. Their errors name the file, and
 * checked exceptions are rethrown unchecked through sneakyThrow.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

public final class FileUtils {
   public static final FileUtils INSTANCE = new FileUtils();

   public static byte[] readHead(File file, int limit) {
      try {
         file.getClass();
         FileInputStream stream = new FileInputStream(file);
         byte[] bytes;
         try {
            // One byte past the limit tells an oversized file apart.
            bytes = stream.readNBytes(limit + 1);
         } catch (Throwable e) {
            // On a read failure the stream is closed with that failure passed along, then the
            // failure is rethrown.
            SshConfigUtils.closeResource(stream, e);
            throw e;
         }

         stream.close();
         // With limit 10, reading 11 bytes means the file is larger than allowed, while exactly 10
         // bytes passes.
         if (bytes.length > limit) {
            throw new IOException(file.getName() + " is too large");
         }

         return bytes;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public static void checkSize(String name, String text) {
      name.getClass();
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      bytes.getClass();
      // The limit is 1048576 UTF-8 bytes (1 MiB), not a count of chars.
      if (bytes.length <= 1048576) {
         return;
      }

      ShellCommands.ioError(name.concat(" is too large"));
   }

   public static String decodeUtf8(String name, byte[] bytes) {
      try {
         bytes.getClass();
         try {
            // A fresh decoder reports malformed input instead of replacing it, which leads to the
            // catch below.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            text.getClass();
            return text;
         } catch (CharacterCodingException e) {
            throw new CharsetException(name.concat(" is not in UTF-8"));
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
