/*
 * Stand-in for the player UI's settings row (plain): a row of the settings list that ClickHandler
 * kind 3 opens by position.
 */
package ui;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lists.ItemAdapter;

import media.ClickHandler;

public class SettingViewHolder extends RecyclerView.ViewHolder {
    public final ControlView controlView;
    public final RecyclerView recyclerView;
    public final ItemAdapter boundAdapter;

    public SettingViewHolder(ControlView controlView, RecyclerView recyclerView, ItemAdapter boundAdapter, String text) {
        super(new TextView(recyclerView.getContext()));
        this.controlView = controlView;
        this.recyclerView = recyclerView;
        this.boundAdapter = boundAdapter;
        ((TextView) itemView).setText(text);
        itemView.setOnClickListener(new ClickHandler(3, this));
    }
}
