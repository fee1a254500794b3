/*
 * Lists one remote SFTP directory and turns each entry into a display item with a label, a detail
 * line of size, date and ls-style mode, and a lowercase sort key. The caller sets the public
 * fields before execute runs. When the path still needs resolving, the work runs under the
 * client's monitor. Plain paths use pipelined REALPATH and OPENDIR requests. Empty paths, or paths
 * with . or .. segments, go through canonicalPath and then readDirectory.
 */
package unnamed;

import android.text.format.Formatter;

import it.ixtaria.rassh.FilesActivity;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists a remote directory and returns the resolved path, the display items, and the list from
 * sortEntries.
 */
public final class DirectoryListingTask implements Task {
   // True when path is already canonical: it is listed as given, without REALPATH.
   public boolean isCanonical;
   public String path;
   public SftpClient client;
   public FilesActivity activity;
   public boolean showHidden;
   public int sortOrder;

   @Override
   public final Object execute() {
      try {
         boolean isCanonical = this.isCanonical;
         String path = this.path;
         SftpClient client = this.client;
         FilesActivity activity = this.activity;
         boolean showHidden = this.showHidden;
         int sortMode = this.sortOrder;
         Pair listing;
         listed: {
            if (isCanonical) {
               // The given path is used both for listing and as the returned resolved path.
               ArrayList entries = client.readDirectory(path);
               listing = new Pair(path, entries);
            } else {
               // Holds the client monitor for the whole request and reply exchange below.
               synchronized (client) {
                  path.getClass();
                  canonicalize: {
                     // An empty path skips the pipelined branch and falls through to canonicalPath
                     // below.
                     if (path.length() != 0) {
                        List parts = StringUtils.split(path, new char[]{'/'}, 0);
                        if (!parts.isEmpty()) {
                           for (String part : (List<String>) parts) {
                              // Any . or .. segment leaves the labeled block so the server
                              // resolves it first; for example a/../b takes the canonicalPath
                              // route while a/b is pipelined.
                              if (KotlinUtils.equalsNullable(part, ".") || KotlinUtils.equalsNullable(part, "..")) {
                                 break canonicalize;
                              }
                           }
                        }

                        // Plain path: send REALPATH and OPENDIR together.
                        PacketWriter realpathRequest = new PacketWriter(16);
                        realpathRequest.writeUtf(path);
                        // Both requests are sent before either reply is read, saving a round trip;
                        // realpathId and openId tie each reply to its request.
                        int realpathId = client.sendRequest(realpathRequest);
                        PacketWriter openRequest = new PacketWriter(11);
                        openRequest.writeUtf(path);
                        int openId = client.sendRequest(openRequest);
                        String resolved;
                        try {
                           SftpReply reply = client.readReply(realpathId);
                           // 104 is the SFTP NAME reply; its body starts with a count of names,
                           // and only the first name is read.
                           SftpClient.checkReply(reply, 104);
                           PacketReader body = reply.body;
                           if (body.readInt() < 1) {
                              throw new IOException("empty reply");
                           }

                           byte[] name = body.readByteString();
                           if (name.length > 4096) {
                              throw new IOException("name too long");
                           }

                           resolved = SftpClient.decodeText(name);
                        } catch (IOException e) {
                           // Still consume the OPENDIR reply so the client stays in step.
                           if (!client.isBroken()) {
                              try {
                                 SftpReply reply = client.readReply(openId);
                                 // 102 is a HANDLE reply: the directory was opened although
                                 // REALPATH failed, so that handle is closed before the original
                                 // error is rethrown.
                                 if (reply.type == 102) {
                                    client.closeHandle(reply.body.readByteString());
                                 }
                              } catch (IOException suppressed) {
                                 // A failure while draining is attached to the original exception,
                                 // which is still the one thrown.
                                 SshConfigUtils.addSuppressedSafely(e, suppressed);
                              }
                           }

                           throw e;
                        }

                        SftpReply reply = client.readReply(openId);
                        // The OPENDIR reply must be a HANDLE (102), and its handle bytes go to
                        // parseEntries.
                        SftpClient.checkReply(reply, 102);
                        ArrayList entries = client.parseEntries(reply.body.readByteString());
                        listing = new Pair(resolved, entries);
                        break listed;
                     }
                  }

                  // Fallback for empty or dotted paths: the server resolves the path first, then
                  // the resolved path is listed.
                  String canonical = client.canonicalPath(path);
                  ArrayList entries = client.readDirectory(canonical);
                  listing = new Pair(canonical, entries);
               }
            }
         }

         String resolvedPath = (String) listing.first;
         Iterable entries = (List) listing.second;
         DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
         // Presizes the item list from the entry count when one is known.
         int capacity = IterableUtils.sizeOrDefault(entries);
         ArrayList items = new ArrayList<>(capacity);
         for (SftpEntry entry : (Iterable<SftpEntry>) entries) {
            activity.getClass();
            FileStat attributes = entry.attributes;
            String name = entry.name;
            String label;
            // Directories get a trailing /, symbolic links a trailing @, and other files the plain
            // display name.
            if (attributes.isDirectory()) {
               label = IoUtils.displayName(name).concat("/");
            } else {
               Integer permissions = entry.attributes.mode;
               // 0xf000 masks the file type; 40960 is a symbolic link.
               label = permissions != null && (permissions.intValue() & 0xf000) == 40960 ? IoUtils.displayName(name).concat("@") : IoUtils.displayName(name);
            }

            FileStat details = entry.attributes;
            dateFormat.getClass();
            ArrayList columns = new ArrayList<>();
            // Size is shown only for non-directories that report one.
            if (!details.isDirectory()) {
               Number size = details.size;
               if (size != null) {
                  String sizeText = Formatter.formatShortFileSize(activity, size.longValue());
                  sizeText.getClass();
                  columns.add(sizeText);
               }
            }

            Number mtime = details.lastModified;
            if (mtime != null) {
               // lastModified is in seconds, and Date wants milliseconds: 1700 seconds becomes
               // 1700000 ms.
               long millis = mtime.longValue() * 1000L;
               String dateText = dateFormat.format(new Date(millis));
               dateText.getClass();
               columns.add(dateText);
            }

            Number permissionBits = details.mode;
            if (permissionBits != null) {
               // Builds an ls-style mode string such as drwxr-xr-x.
               int mode = permissionBits.intValue();
               int typeChar;
               // The file-type bits pick the first character; for mode 16877 (octal 40755), 16877
               // & 0xf000 is 16384, giving d.
               switch (mode & 0xf000) {
                  case 4096:
                     typeChar = 'p';
                     break;
                  case 8192:
                     typeChar = 'c';
                     break;
                  case 16384:
                     typeChar = 'd';
                     break;
                  case 24576:
                     typeChar = 'b';
                     break;
                  case 32768:
                     typeChar = '-';
                     break;
                  case 40960:
                     typeChar = 'l';
                     break;
                  case 49152:
                     typeChar = 's';
                     break;
                  default:
                     typeChar = '?';
               }

               char[] chars = new char[9];
               // 256 >> i tests octal 0400 down to 0001, giving owner, group and other rwx in
               // order; octal 755 gives rwxr-xr-x.
               for (int i = 0; i < 9; i++) {
                  char ch;
                  if ((mode & 256 >> i) != 0) {
                     ch = "rwx".charAt(i % 3);
                  } else {
                     ch = '-';
                  }

                  chars[i] = ch;
               }

               // setuid, setgid and sticky bits replace the matching execute slot.
               Triple[] specialBits = new Triple[3];
               // Each triple is slot index, bit mask and letter: setuid in the owner execute slot,
               // setgid in group, sticky in other.
               specialBits[0] = new Triple(2, 2048, 's');
               specialBits[1] = new Triple(5, 1024, 's');
               specialBits[2] = new Triple(8, 512, 't');
               for (Triple bit : (List<Triple>) SshConfigUtils.listOf(specialBits)) {
                  int position = ((Number) bit.first).intValue();
                  int mask = ((Number) bit.second).intValue();
                  char flag = (Character) bit.third;
                  if ((mode & mask) != 0) {
                     // Uppercase marks a special bit without execute beneath it: octal 1777 ends
                     // in t, octal 1776 ends in T.
                     if (chars[position] != 'x') {
                        flag = Character.toUpperCase(flag);
                     }

                     chars[position] = flag;
                  }
               }

               columns.add((char) typeChar + new String(chars));
            }

            // Only the columns present are joined, two spaces apart, so missing fields leave no
            // gaps.
            String detailText = IterableUtils.joinToString(columns, "  ", null, null, 62);
            ListItem item = new ListItem();
            item.entry = entry;
            item.label = label;
            item.details = detailText;
            // Locale.ROOT keeps the sort key the same whatever the device language.
            String sortKey = entry.name.toLowerCase(Locale.ROOT);
            sortKey.getClass();
            item.sortKey = sortKey;
            // Orders the item's field writes before it is added to the list.
            VarHandle.storeStoreFence();
            items.add(item);
         }

         activity.getClass();
         List sorted = FilesActivity.sortEntries(items, showHidden, sortMode);
         // Returns the built items and the result of sortEntries side by side.
         return new Triple(resolvedPath, items, sorted);
      } catch (Throwable e) {
         // Checked exceptions such as IOException leave execute as they are, through the unchecked
         // cast in sneakyThrow.
         throw sneakyThrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
