/*
 * Runs the multi-choice action mode of the file list in FilesActivity. Creating the mode stores it
 * on the activity, registers the back callback and adds download, rename, delete and select-all
 * items. Destroying the mode undoes both of these steps. Each check change updates the title with
 * the checked count. On an action, checked positions are matched to visibleEntries in order and
 * the mode is finished. The selected entries are then renamed, deleted or downloaded relative to
 * currentPath, and a dialog asks for confirmation when several are chosen.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.window.OnBackInvokedDispatcher;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;

public final class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
   /**
    * True while select-all checks every row, so onItemCheckedStateChanged skips its per-item title
    * updates and one forced update follows at the end.
    */
   public boolean selectingAll;
   public FilesActivity activity;

   // The menu is only refreshed when forced or while the count is small enough to change the rename item.
   public final void updateTitle(ActionMode mode, boolean forceInvalidate) {
      FilesActivity activity = this.activity;
      AbsListView list = activity.fileList;
      if (list == null) {
         SshConfigUtils.throwNotInitialized("list");
         throw null;
      }
      Object[] args = new Object[1];
      int checkedItemCount = list.getCheckedItemCount();
      Resources resources = activity.getResources();
      args[0] = checkedItemCount;
      String title = resources.getQuantityString(R.plurals.selected, checkedItemCount, args);
      mode.setTitle(title);
      // Rename visibility changes only around a count of one, so above two the menu is not
      // prepared again. For example, going from 3 to 4 skips invalidate, while going from 2 to 1
      // runs it.
      if (!forceInvalidate && checkedItemCount > 2) {
         return;
      }
      mode.invalidate();
   }

   @Override
   public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      FilesActivity activity = this.activity;
      mode.getClass();
      item.getClass();
      int itemId = item.getItemId();
      // Item 3 is select-all. It checks every position the adapter holds and then forces a title
      // and menu refresh.
      if (itemId == 3) {
         selectingAll = true;

         try {
            int size = ((PairListAdapter) activity.adapterHolder.get()).items.size();
            for (int position = 0; position < size; position++) {
               AbsListView list = activity.fileList;
               if (list == null) {
                  SshConfigUtils.throwNotInitialized("list");
                  throw null;
               }
               list.setItemChecked(position, true);
            }
         }
         finally {
            // The flag is reset in finally so that a failure during checking cannot leave title
            // updates switched off.
            selectingAll = false;
         }

         updateTitle(mode, true);
         return true;
      } else {
         AbsListView list = activity.fileList;
         if (list == null) {
            SshConfigUtils.throwNotInitialized("list");
            throw null;
         } else {
            SparseBooleanArray checkedItemPositions = list.getCheckedItemPositions();
            Iterable visible = activity.visibleEntries;
            ArrayList selected = new ArrayList();
            // index pairs the nth visible entry with list position n. A wrap past
            // Integer.MAX_VALUE to a negative value is reported instead of being used.
            int index = 0;
            Iterator iterator = visible.iterator();

            while (iterator.hasNext()) {
               int position = index++;
               if (position < 0) {
                  SshConfigUtils.throwIndexOverflow();
                  throw null;
               }

               SftpEntry entry = (SftpEntry)iterator.next();
               if (checkedItemPositions.get(position)) {
                  selected.add(entry);
               }
            }

            String path = activity.currentPath;
            // The selection has already been copied into selected before the mode is finished, and
            // an empty selection does nothing.
            mode.finish();
            if (selected.isEmpty()) {
               return true;
            } else {
               switch (item.getItemId()) {
                  // Rename (1) acts only when exactly one entry is selected and the current path
                  // is known.
                  case 1:
                     SftpEntry file = selected.size() == 1 ? (SftpEntry)selected.get(0) : null;
                     if (file != null && path != null) {
                         activity.showRename(file, path);
                     }
                     break;
                  case 2:
                     if (path != null) {
                        // Here selected is non-empty, so this branch handles exactly one entry
                        // through the activity's own confirmation. Two or more entries get one
                        // dialog with a plural message, and only while a session exists.
                        if (selected.size() < 2) {
                           for (Object o : selected) {
                              activity.confirmDelete((SftpEntry)o, path);
                           }
                        } else if (activity.getSession() != null) {
                           AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                              .setMessage(activity.getResources().getQuantityString(
                                       R.plurals.delete_many,
                                       selected.size(),
                                       selected.size()));
                           // The listener's fields are set before the fence, so these stores are
                           // ordered ahead of the listener being handed to the dialog.
                           FileActionListener listener = new FileActionListener((byte) 0);
                            listener.activity = activity;
                            listener.files    = selected;
                            listener.path     = path;
                            VarHandle.storeStoreFence();
                           builder.setPositiveButton(R.string.delete, listener)
                              .setNegativeButton(R.string.cancel, null)
                              .show();
                           return true;
                        }
                     }
                     break;
                  // Download (4) needs a path and a session. A single entry passes a
                  // DeferredLookup of its joined path and a FileListTask to runTask. Several
                  // entries get a dialog with a choose-folder button.
                  case 4:
                     if (path != null) {
                        SftpClient client = activity.getSession();
                        if (client != null) {
                           SftpEntry target = selected.size() == 1 ? (SftpEntry)selected.get(0) : null;
                           if (target != null) {
                              String entryPath = FilesActivity.joinPath(path, target.name);
                              DeferredLookup lookup = new DeferredLookup((byte) 1);
                              lookup.client = client;
                              lookup.path = entryPath;
                              VarHandle.storeStoreFence();

                              FileListTask task = new FileListTask((byte) 1);
                              task.primary = activity;
                              task.secondary = target;
                              // name receives the current directory path, not the entry's name.
                              task.name = path;
                              VarHandle.storeStoreFence();
                              FilesActivity.runTask(activity, lookup, task);
                           } else {
                              AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                 .setMessage(
                                    activity.getString(R.string.download_many, selected.size()));
                              FileActionListener listener = new FileActionListener((byte) 1);
                                 listener.activity = activity;
                                 listener.files = selected;
                                 listener.path = path;
                                 VarHandle.storeStoreFence();
                              builder.setPositiveButton(R.string.choose_folder, listener)
                                 .setNegativeButton(R.string.cancel, null)
                                 .show();
                           }
                        }
                     }
               }

               // Every action reports itself handled, even when a missing path or session means
               // nothing was done.
               return true;
            }
         }
      }
   }

   @Override
   public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getClass();
      menu.getClass();
      FilesActivity activity = this.activity;
      // onDestroyActionMode clears this only if it still refers to the same mode.
      activity.actionMode = mode;
      activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity.backCallback);
      // These ids must match the cases in onActionItemClicked and the findItem(1) lookup in
      // onPrepareActionMode.
      menu.add(0, 4, 0, R.string.download);
      menu.add(0, 1, 0, R.string.rename);
      menu.add(0, 2, 1, R.string.delete);
      menu.add(0, 3, 2, R.string.select_all);
      return true;
   }

   @Override
   public final void onDestroyActionMode(ActionMode mode) {
      mode.getClass();
      FilesActivity activity = this.activity;
      activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(activity.backCallback);
      // This guard keeps a newer mode's reference if a different mode was stored in the meantime.
      if (activity.actionMode == mode) {
         activity.actionMode = null;
      }
   }

   @Override
   public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
      mode.getClass();
      if (!selectingAll) {
         updateTitle(mode, false);
      }
   }

   @Override
   public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      mode.getClass();
      menu.getClass();
      // Rename is shown only when exactly one entry is checked. If the item is missing, the menu
      // is left unchanged.
      MenuItem item = menu.findItem(1);
      if (item != null) {
         AbsListView list = activity.fileList;
         if (list == null) {
            SshConfigUtils.throwNotInitialized("list");
            throw null;
         } else {
            item.setVisible(list.getCheckedItemCount() == 1);
            return true;
         }
      }

      return true;
   }
}
