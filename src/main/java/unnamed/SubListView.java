/*
 * A fixed-size, read-only window over another AbstractList that reads through to it without
 * copying. subList adds offsets onto the same backing list, so nested views never chain.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends AbstractList implements RandomAccess {
   public final AbstractList list;
   public final int offset;
   public final int length;

   public SubListView(AbstractList list, int offset, int end) {
      this.list = list;
      this.offset = offset;
      // Rejects a window that falls outside the backing list when the view is built.
      SshConfigUtils.checkRangeBounds(offset, end, list.size());
      this.length = end - offset;
   }

   @Override
   public final int size() {
      return this.length;
   }

   @Override
   public final Object get(int index) {
      int length = this.length;
      if (index >= 0 && index < length) {
         int position = this.offset + index;
         return this.list.get(position);
      }

      ShellCommands.outOfBounds("index: ", index, ", size: ", length);
      return null;
   }

   @Override
   public final List subList(int from, int to) {
      KotlinUtils.checkRangeBounds(from, to, this.length);
      int offset = this.offset;
      // For offset 2, subList(1, 3) covers backing indices 3 up to 5.
      return new SubListView(this.list, from + offset, offset + to);
   }
}
