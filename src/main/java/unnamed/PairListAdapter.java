/*
 * List adapter that shows each Pair in items as a two-line row, with first as the upper text and
 * second as the lower. Rows come from the platform two-line item layout and are reused when a
 * convertView is passed in. The row whose position equals selectedPosition is shown activated. The
 * starting value of -1 matches no row, and items starts as EmptyList.INSTANCE until it is
 * replaced.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class PairListAdapter extends BaseAdapter {
   public final Context context;
   public List items;
   public int selectedPosition;

   public PairListAdapter(Context context) {
      this.context = context;
      this.items = EmptyList.INSTANCE;
      this.selectedPosition = -1;
   }

   @Override public final int getCount() { return this.items.size(); }

   @Override public final Object getItem(int position) { return (Pair)this.items.get(position); }

   @Override public final long getItemId(int position) { return position; }

   @Override public final View getView(int position, View convertView, ViewGroup parent) {
      parent.getClass();
      if (convertView == null) {
         convertView = LayoutInflater.from(this.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false);
         // The theme's activated background is applied only when a row is first inflated, so the
         // activated flag set below is visible. The TypedArray is closed on both the normal and
         // the failing path.
         TypedArray array = convertView.getContext()
            .obtainStyledAttributes(new int[]{android.R.attr.activatedBackgroundIndicator});
         Drawable drawable;
         try {
            drawable = array.getDrawable(0);
         } catch (Throwable throwable) {
            try {
               throw throwable;
            } finally {
               SshConfigUtils.closeResource(array, throwable);
            }
         }

         SshConfigUtils.closeResource(array, null);
         convertView.setBackground(drawable);
      }

      // This runs for reused rows too, so a recycled view drops any activation left from its
      // earlier position.
      boolean selected = position == this.selectedPosition;
      convertView.setActivated(selected);
      ((TextView)convertView.findViewById(android.R.id.text1))
         .setText((CharSequence)((Pair)this.items.get(position)).first);
      ((TextView)convertView.findViewById(android.R.id.text2))
         .setText((CharSequence)((Pair)this.items.get(position)).second);
      return convertView;
   }
}
