/*
 * Keeps resumable transfer records, one JSON string per name in the private "resume" shared
 * preferences, and manages persisted content URI permissions for the URIs those records use.
 * Download records (DownloadSource) and upload records (UploadRecord) share the store; the
 * "remote" key tells them apart when loading. A URI stays granted while any stored record lists it
 * or refCounts holds it, and releaseUnused drops the rest. Several operations compare records by
 * their toJson strings.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import it.ixtaria.rassh.FilesActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResumeStore {
   /**
    * Guards pendingEntries, refCounts and the read-then-write sequences on the preferences.
    */
   public static final Object LOCK = new Object();
   /**
    * Maps a record name to the JSON of a record in use; a pending record is not taken by
    * cancelEntry, and its partial file survives replacement.
    */
   public static final HashMap pendingEntries = new HashMap<>();
   /**
    * Maps a URI to its holder count from takePermissions; a key is present only while its count is
    * above zero.
    */
   public static final HashMap refCounts = new HashMap<>();

   public static final void releaseEntry(Context context, DownloadSource source) {
      context.getClass();
      source.getClass();
      Uri uri = source.localUri;
      // A negative localSize skips the stat comparison, so the document is always deleted; a
      // changed size or time leaves the document in place.
      long length = source.localSize;
      // Only delete the partial file if it is still the one this entry wrote.
      if (length >= 0L && !SshConfigUtils.equalsNullable(SshConfigUtils.statDocument(context, uri), new Pair(length, source.localModified))) {
         return;
      }

      KotlinUtils.deleteDocument(context, uri);
   }

   public static final void releaseUris(Context context, List<? extends Uri> uris, boolean write) {
      context.getClass();
      synchronized (LOCK) {
         for (Uri uri : uris) {
            Integer count = (Integer) refCounts.get(uri);
            // URIs without a count are skipped here but are still passed to releaseUnused.
            if (count != null) {
               int remaining = count.intValue() - 1;
               if (remaining > 0) {
                  refCounts.put(uri, remaining);
                  continue;
               }

               refCounts.remove(uri);
            }
         }

         // Runs after the decrements, so a count that reached zero no longer keeps its URI; a URI
         // still listed by a stored record keeps its grant.
         releaseUnused(context, uris, write);
      }
   }

   public static final void cancelEntry(Context context, String name, IoUtils expected) {
      name.getClass();
      // Passing true means a pending record is not cancelled; a null expected skips the match
      // check.
      IoUtils entry = takeEntry(context, name, expected, true);
      if (entry == null) {
         return;
      }

      if (entry instanceof DownloadSource) {
         releaseEntry(context, (DownloadSource) entry);
      }

      // Runs after the record was removed, so that record no longer keeps its own URIs.
      releaseUnused(context, entry.getUris(), entry.isWrite());
   }

   public static final void removeStaleEntries(Context context, Set<String> keep) {
      keep.getClass();
      // Each stored name outside keep is cancelled unless it is pending.
      for (String key : context.getSharedPreferences("resume", Context.MODE_PRIVATE).getAll().keySet()) {
         if (!keep.contains(key)) {
            key.getClass();
            cancelEntry(context, key, null);
         }
      }
   }

   public static final String decodeName(String encoded) {
      // Only whole four-character groups are accepted, matching encodeName; the
      // NumberFormatException makes loadEntry treat the record as absent.
      if (encoded.length() % 4 != 0) {
         throw new NumberFormatException(encoded);
      }

      int length = encoded.length();
      int chunks = length / 4;
      int extra = length % 4 == 0 ? 0 : 1;
      ArrayList parts = new ArrayList<>(chunks + extra);
      int next;

      for (int start = 0; start >= 0 && start < length; start = next) {
         next = start + 4;
         // The end is clamped to the length, so the last chunk cannot overrun.
         CharSequence part = encoded.subSequence(start, next >= 0 && next <= length ? next : length);
         part.getClass();
         parts.add(part.toString());
      }

      // Each chunk is mapped by the ShellCommands transform, and the results are joined with no
      // separator.
      return IterableUtils.joinToString(parts, "", null, new ShellCommands((byte) 6), 30);
   }

   public static final boolean isReleasable(Context context, String name, DownloadSource source) {
      name.getClass();
      source.getClass();
      boolean releasable;
      synchronized (LOCK) {
         IoUtils stored = loadEntry(context, name);
         releasable = false;
         // Releasable only when a different record is stored under name, no stored record lists
         // the local URI, and at most one holder counts it.
         if (stored != null && !toJson(stored).equals(toJson(source)) && !persistedUris(context).contains(source.localUri)) {
            Integer count = (Integer) refCounts.get(source.localUri);
            if ((count != null ? count.intValue() : 0) <= 1) {
               releasable = true;
            }
         }
      }

      return releasable;
   }

   public static final String toJson(IoUtils entry) {
      try {
         JSONObject json = new JSONObject();
         if (entry instanceof DownloadSource) {
            DownloadSource source = (DownloadSource) entry;
            // Paths are hex-encoded through encodeName, so they are stored as plain hex text.
            json.put("remote", encodeName(source.remotePath)).put("uri", source.localUri.toString()).put("size", source.remoteSize);
            Number mtime = source.remoteModified;
            if (mtime != null) {
               json.put("mtime", mtime.longValue());
            }

            long length = source.localSize;
            // length and modified are written only when the local size is known; loadEntry
            // restores -1 and 0 when they are absent.
            if (length >= 0L) {
               json.put("length", length).put("modified", source.localModified);
            }
         } else {
            if (!(entry instanceof UploadRecord)) {
               // Only the two record kinds can be serialized.
               throw new UnsupportedEntryException();
            }

            UploadRecord directory = (UploadRecord) entry;
            JSONObject withDir = json.put("dir", encodeName(directory.dir));
            Iterable uris = directory.uris;
            ArrayList uriStrings = new ArrayList<>(IterableUtils.sizeOrDefault(uris));
            for (Uri uri : (Iterable<Uri>) uris) {
               uriStrings.add(uri.toString());
            }

            JSONObject withUris = withDir.put("uris", new JSONArray(uriStrings));
            Iterable names = directory.names;
            ArrayList encodedNames = new ArrayList<>(IterableUtils.sizeOrDefault(names));
            for (String name : (Iterable<String>) names) {
               encodedNames.add(encodeName(name));
            }

            // Unlike the download fields, every upload field here is required by loadEntry.
            withUris.put("names", new JSONArray(encodedNames)).put("index", directory.index).put("length", directory.length).put("modified", directory.modified)
                    .put("sent", directory.sent).put("sha256", directory.sha256);
         }

         String text = json.toString();
         text.getClass();
         return text;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public static final boolean takePermissions(FilesActivity activity, List<? extends Uri> uris, boolean write) {
      activity.getClass();
      synchronized (LOCK) {
         Iterable granted = activity.getContentResolver().getPersistedUriPermissions();
         granted.getClass();
         ArrayList grantedUris = new ArrayList<>(IterableUtils.sizeOrDefault(granted));
         for (UriPermission permission : (Iterable<UriPermission>) granted) {
            grantedUris.add(permission.getUri());
         }

         // Snapshot of grants held before this call, so a rollback never releases a grant that was
         // already there.
         Set alreadyHeld = IterableUtils.toSet(grantedUris);
         ArrayList taken = new ArrayList<>();
         for (Uri uri : uris) {
            try {
               // 1 = read access, 2 = write access
               activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
            } catch (SecurityException e) {
               // Roll back only the grants taken by this call.
               ArrayList newlyTaken = new ArrayList<>();
               int size = taken.size();
               int i = 0;
               while (i < size) {
                  Object grant = taken.get(i);
                  i++;
                  if (!alreadyHeld.contains((Uri) grant)) {
                     newlyTaken.add(grant);
                  }
               }

               releasePermissions(activity, newlyTaken, write);
               // refCounts is untouched on failure, so a false return leaves the counts as they
               // were.
               return false;
            }

            taken.add(uri);
         }

         // Counts rise only after every grant succeeded; a URI listed twice is counted twice.
         for (Uri uri : uris) {
            Integer count = (Integer) refCounts.get(uri);
            refCounts.put(uri, (count != null ? count.intValue() : 0) + 1);
         }

         return true;
      }
   }

   public static final void storeEntry(Context context, String name, IoUtils entry) {
      context.getClass();
      name.getClass();
      entry.getClass();
      IoUtils previous;
      boolean pending;
      synchronized (LOCK) {
         previous = loadEntry(context, name);
         // Computed before the overwrite: the old record counts as pending only if pendingEntries
         // holds exactly its JSON.
         pending = previous != null && KotlinUtils.equalsNullable(pendingEntries.get(name), toJson(previous));
         // apply updates the in-memory preferences at once and writes to disk in the background,
         // so later reads in this process see the new record.
         context.getSharedPreferences("resume", Context.MODE_PRIVATE).edit().putString(name, toJson(entry)).apply();
      }

      if (previous == null) {
         return;
      }

      if (previous instanceof DownloadSource) {
         List uris = entry.getUris();
         DownloadSource source = (DownloadSource) previous;
         // The old partial file is deleted only when the new record no longer uses its URI and the
         // old record was not pending.
         if (!uris.contains(source.localUri) && !pending) {
            releaseEntry(context, source);
         }
      }

      // The new record is already stored, so URIs it shares with the old one stay kept.
      releaseUnused(context, previous.getUris(), previous.isWrite());
   }

   public static final void releaseUnused(Context context, List<? extends Uri> uris, boolean write) {
      context.getClass();
      uris.getClass();
      synchronized (LOCK) {
         // Kept URIs are those listed by any stored record or present in refCounts.
         Set kept = keptUris(context);
         ArrayList unused = new ArrayList<>();
         Iterator iterator = uris.iterator();
         while (iterator.hasNext()) {
            Object uri = iterator.next();
            if (!kept.contains((Uri) uri)) {
               unused.add(uri);
            }
         }

         releasePermissions(context, unused, write);
      }
   }

   public static final LinkedHashSet<Uri> keptUris(Context context) {
      Set stored = persistedUris(context);
      Collection counted = refCounts.keySet();
      counted.getClass();
      int size = counted.size();
      // Sized for both sources so that adding them does not force a rehash.
      int capacity = MapUtils.mapCapacity(stored.size() + size);
      LinkedHashSet result = new LinkedHashSet<>(capacity);
      result.addAll(stored);
      IterableUtils.addAllTo(counted, result);
      return result;
   }

   public static final Set<Uri> persistedUris(Context context) {
      Iterable keys = context.getSharedPreferences("resume", Context.MODE_PRIVATE).getAll().keySet();
      ArrayList uris = new ArrayList<>();
      for (String key : (Iterable<String>) keys) {
         key.getClass();
         // Records that fail to load contribute no URIs.
         IoUtils entry = loadEntry(context, key);
         List entryUris;
         if (entry != null) {
            entryUris = entry.getUris();
         } else {
            entryUris = null;
         }

         if (entryUris == null) {
            entryUris = EmptyList.INSTANCE;
         }

         IterableUtils.addAllTo(entryUris, uris);
      }

      return IterableUtils.toSet(uris);
   }

   public static final void releasePermissions(Context context, List<? extends Uri> uris, boolean write) {
      context.getClass();
      for (Uri uri : uris) {
         try {
            // Read access is always released; write access only when write is true.
            context.getContentResolver().releasePersistableUriPermission(uri, (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0) | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         } catch (SecurityException e) {
            // Not held; nothing to release.
         }
      }
   }

   public static final IoUtils takeEntry(Context context, String name, IoUtils expected, boolean onlyIfIdle) {
      IoUtils entry;
      synchronized (LOCK) {
         entry = loadEntry(context, name);
         // Returns null when nothing is stored, when onlyIfIdle is set and the name is pending, or
         // when expected is given and its JSON differs; only otherwise is the record removed.
         if (entry == null || onlyIfIdle && pendingEntries.containsKey(name) || expected != null && !toJson(entry).equals(toJson(expected))) {
            return null;
         }

         context.getSharedPreferences("resume", Context.MODE_PRIVATE).edit().remove(name).apply();
      }

      return entry;
   }

   public static final IoUtils loadEntry(Context context, String name) {
      context.getClass();
      name.getClass();
      String stored = context.getSharedPreferences("resume", Context.MODE_PRIVATE).getString(name, null);
      if (stored != null) {
         try {
            JSONObject json = new JSONObject(stored);
            // A remote key marks a download record; anything else is read as an upload.
            if (json.has("remote")) {
               String remote = json.getString("remote");
               remote.getClass();
               String remoteName = decodeName(remote);
               Uri uri = Uri.parse(json.getString("uri"));
               uri.getClass();
               long size = json.getLong("size");
               // mtime stays null when absent, while missing length and modified default to -1 and
               // 0.
               Long mtime = json.has("mtime") ? Long.valueOf(json.getLong("mtime")) : null;
               long length = json.optLong("length", -1L);
               long modified = json.optLong("modified", 0L);
               return new DownloadSource(remoteName, uri, size, mtime, length, modified);
            }

            JSONArray uriArray = json.getJSONArray("uris");
            JSONArray nameArray = json.getJSONArray("names");
            // Mismatched uris and names lengths give null, the same as a damaged record.
            if (uriArray.length() == nameArray.length()) {
               String dir = json.getString("dir");
               dir.getClass();
               String dirName = decodeName(dir);
               Iterable uriIndices = SshConfigUtils.intRangeUntil(0, uriArray.length());
               int uriCapacity = IterableUtils.sizeOrDefault(uriIndices);
               ArrayList uris = new ArrayList<>(uriCapacity);
               Iterator uriIterator = uriIndices.iterator();
               // Walks indices from 0 up to the array length using the range iterator's more flag
               // and nextInt.
               while (((IntRangeIterator) uriIterator).more) {
                  uris.add(Uri.parse(uriArray.getString(((IntRangeIterator) uriIterator).nextInt())));
               }

               Iterable nameIndices = SshConfigUtils.intRangeUntil(0, nameArray.length());
               int nameCapacity = IterableUtils.sizeOrDefault(nameIndices);
               ArrayList names = new ArrayList<>(nameCapacity);
               Iterator nameIterator = nameIndices.iterator();
               while (((IntRangeIterator) nameIterator).more) {
                  String encoded = nameArray.getString(((IntRangeIterator) nameIterator).nextInt());
                  encoded.getClass();
                  names.add(decodeName(encoded));
               }

               int index = json.getInt("index");
               long length = json.getLong("length");
               long modified = json.getLong("modified");
               long sent = json.getLong("sent");
               String sha256 = json.getString("sha256");
               sha256.getClass();
               return new UploadRecord(dirName, uris, names, index, length, modified, sent, sha256);
            }
         } catch (JSONException | NumberFormatException e) {
            // A damaged entry is treated as absent.
         }
      }

      return null;
   }

   public static final void forgetPending(String name) {
      name.getClass();
      synchronized (LOCK) {
         pendingEntries.remove(name);
      }
   }

   // Encodes each char as four hex digits.
   public static final String encodeName(String name) {
      ArrayList parts = new ArrayList<>(name.length());
      for (int i = 0; i < name.length(); i++) {
         char ch = name.charAt(i);
         KotlinUtils.checkRadix(16);
         // A char fits in 16 bits, so its hex form has one to four digits and is left-padded with
         // zeros to four: a (0x61) becomes 0061, and ab becomes 00610062.
         String hex = Integer.toString(ch, 16);
         hex.getClass();
         CharSequence padded;
         if (4 <= hex.length()) {
            padded = hex.subSequence(0, hex.length());
         } else {
            StringBuilder builder = new StringBuilder(4);
            int missing = 4 - hex.length();
            int count = 1;
            if (1 <= missing) {
               while (true) {
                  builder.append('0');
                  if (count == missing) {
                     break;
                  }

                  count++;
               }
            }

            builder.append((CharSequence) hex);
            padded = builder;
         }

         parts.add(padded.toString());
      }

      // Joined with no separator, so decodeName can split the result back into four-character
      // groups.
      return IterableUtils.joinToString(parts, "", null, null, 62);
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
