/*
 * Stand-in for the player UI's list adapter (plain): one text row per label.
 */
package lists;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemAdapter {
    public final String[] labels;

    public ItemAdapter(String... labels) {
        this.labels = labels;
    }

    public int getItemCount() {
        return labels.length;
    }

    public RecyclerView.ViewHolder createViewHolder(RecyclerView parent, int position) {
        TextView row = new TextView(parent.getContext());
        row.setText(labels[position]);
        return new RecyclerView.ViewHolder(row);
    }
}
