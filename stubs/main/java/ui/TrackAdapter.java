/*
 * Stand-in for the player UI's track list (plain): one row that resets the selection, through
 * ClickHandler kind 2 (audio "auto") or kind 4 (subtitles "none").
 */
package ui;

import androidx.recyclerview.widget.RecyclerView;

import lists.ItemAdapter;

import media.ClickHandler;

public class TrackAdapter extends ItemAdapter {
    public final ControlView controlView;
    private final int kind;

    public TrackAdapter(ControlView controlView, int kind, String label) {
        super(label);
        this.controlView = controlView;
        this.kind = kind;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(RecyclerView parent, int position) {
        RecyclerView.ViewHolder holder = super.createViewHolder(parent, position);
        holder.itemView.setOnClickListener(new ClickHandler(kind, this));
        return holder;
    }
}
