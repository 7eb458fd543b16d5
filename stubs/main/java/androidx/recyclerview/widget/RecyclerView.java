/*
 * Stand-in for AndroidX RecyclerView (plain): a vertical list holding one row per adapter item.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import lists.ItemAdapter;

public class RecyclerView extends LinearLayout {
    /** One row of the list. */
    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private ItemAdapter adapter;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ItemAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            addView(adapter.createViewHolder(this, position).itemView);
        }
    }

    public ItemAdapter getAdapter() {
        return adapter;
    }

    /** The holder's row in this list, or -1 when it is not shown here. */
    public int getAdapterPositionInRecyclerView(ViewHolder holder) {
        return indexOfChild(holder.itemView);
    }
}
