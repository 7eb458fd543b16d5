/*
 * Stand-in for the player UI's control view (plain): a bar of buttons over the video. Fullscreen
 * (ClickHandler kind 1), settings (rows for speed and audio, kind 3), subtitles ("none", kind 4),
 * overflow show and hide (the default kind); the audio list's "auto" row is kind 2. Lists open in
 * settingsWindow.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatia.mytv.R;

import lists.ItemAdapter;

import media.ClickHandler;

import playback.PlayerHandle;

/**
 * Builds a bottom bar over the video with Fullscreen and More, plus an overflow bar (Settings,
 * Subtitles, Less) that starts hidden and whose fade is driven by the animators in
 * ControlLayoutManager. Settings and Subtitles show their lists in the single settingsWindow,
 * dropped below the pressed button, while the other buttons and taps on the view go to
 * ClickHandler with a kind number.
 */
public class ControlView extends FrameLayout {
    /** The settings list: speed and audio rows, each with its current value. */
    public final class SettingsAdapter extends ItemAdapter {
        public final String[] descriptions = {"1x", getResources().getString(R.string.exo_track_selection_auto)};

        SettingsAdapter() {
            super("Speed", "Audio");
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(RecyclerView parent, int position) {
            return new SettingViewHolder(ControlView.this, parent, this, labels[position] + ": " + descriptions[position]);
        }
    }

    public PlayerHandle player;
    public boolean fullscreen;
    public final PopupWindow settingsWindow;
    public final SettingsAdapter settingsAdapter = new SettingsAdapter();
    public final ItemAdapter speedAdapter = new ItemAdapter("0.5x", "1x", "1.5x", "2x");
    public final TrackAdapter trackAdapter = new TrackAdapter(this, 2, getResources().getString(R.string.exo_track_selection_auto));
    public final TrackAdapter textTrackAdapter = new TrackAdapter(this, 4, "None");
    public final Button settingsButton;
    public final ControlLayoutManager layoutManager;

    public ControlView(Context context, AttributeSet attributes) {
        super(context, attributes);
        settingsWindow = new PopupWindow(context);
        LinearLayout bar = new LinearLayout(context);
        LinearLayout overflowBar = new LinearLayout(context);
        overflowBar.setVisibility(GONE);
        layoutManager = new ControlLayoutManager(this, overflowBar);
        setOnClickListener(new ClickHandler(5, layoutManager));
        button(bar, "Fullscreen").setOnClickListener(new ClickHandler(1, this));
        settingsButton = button(overflowBar, "Settings");
        settingsButton.setOnClickListener(v -> showSettingsWindow(settingsAdapter, v));
        button(overflowBar, "Subtitles").setOnClickListener(v -> showSettingsWindow(textTrackAdapter, v));
        Button hide = button(overflowBar, "Less");
        hide.setId(R.id.exo_overflow_hide);
        hide.setOnClickListener(new ClickHandler(5, layoutManager));
        Button show = button(bar, "More");
        show.setId(R.id.exo_overflow_show);
        show.setOnClickListener(new ClickHandler(5, layoutManager));
        bar.addView(overflowBar);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    public void setPlayer(PlayerHandle player) {
        this.player = player;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void showSettingsWindow(ItemAdapter adapter, View anchor) {
        RecyclerView list = new RecyclerView(getContext());
        list.setAdapter(adapter);
        settingsWindow.dismiss();
        settingsWindow.setContentView(list);
        settingsWindow.showAsDropDown(anchor);
    }

    private Button button(LinearLayout parent, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        parent.addView(button);
        return button;
    }
}
