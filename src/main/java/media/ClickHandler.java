/*
 * One click listener class shared by several player controls: kind chooses the action and target
 * is the object it acts on. Kind 0 dismisses the playback activity, 1 toggles fullscreen, 2 and 4
 * reset track selection, 3 opens a settings sub-menu by row, and other kinds run the overflow
 * animations. target must be the type its kind expects, or the cast throws ClassCastException.
 */
package media;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatia.mytv.PlaybackActivity;
import com.dallatia.mytv.R;

import common.PlayerBase;
import engine.PlayerEngine;
import lists.ItemAdapter;
import playback.PlayerHandle;
import tracks.TrackParameters;
import tracks.TrackParametersBuilder;
import ui.ControlLayoutManager;
import ui.ControlView;
import ui.SettingViewHolder;
import ui.TrackAdapter;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    /**
     * Cast per kind to PlaybackActivity, ControlView, TrackAdapter, SettingViewHolder or
     * ControlLayoutManager.
     */
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: ((PlaybackActivity) target).dismiss(); break;
            case 1: ((ControlView) target).setFullscreen(!((ControlView) target).fullscreen); break;
            case 2:
                ControlView audioControls = ((TrackAdapter) target).controlView;
                PlayerHandle audioPlayer = audioControls.player;
                // Acts only when a player exists and reports command 29 available; otherwise the
                // click does nothing and the window stays open.
                if (audioPlayer != null && ((PlayerBase) audioPlayer).isCommandAvailable(29)) {
                    TrackParameters audioParameters = ((PlayerEngine) audioControls.player).getTrackParameters();
                    // Starts from a copy of the current parameters, so only type 1 settings
                    // change.
                    TrackParametersBuilder audioBuilder = new TrackParametersBuilder(audioParameters);
                    // Clears type 1 overrides and re-enables the type. The settings row below then
                    // shows the auto label.
                    audioBuilder.clearType(1);
                    audioBuilder.enableType(1);
                    ((PlayerEngine) audioControls.player).setTrackParameters(new TrackParameters(audioBuilder));
                    // Row 1 of the settings descriptions is updated so the menu matches the new
                    // selection.
                    audioControls.settingsAdapter.descriptions[1] = audioControls.getResources().getString(R.string.exo_track_selection_auto);
                    audioControls.settingsWindow.dismiss();
                }
                break;
            case 3:
                SettingViewHolder holder = (SettingViewHolder) target;
                ControlView settingsControls = holder.controlView;
                // position stays -1 unless all of these hold: the holder has a bound adapter, its
                // RecyclerView has one too, getAdapterPositionInRecyclerView returns something
                // other than -1, and both adapters are the same object.
                int position = -1;
                if (holder.boundAdapter != null) {
                    RecyclerView recyclerView = holder.recyclerView;
                    if (recyclerView != null) {
                        ItemAdapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            int adapterPosition = holder.recyclerView.getAdapterPositionInRecyclerView(holder);
                            if (adapterPosition != -1 && holder.boundAdapter == adapter) {
                                position = adapterPosition;
                            }
                        }
                    }
                }
                View anchor = settingsControls.settingsButton;
                // Row 0 opens the speed list and row 1 the track list, both anchored on the
                // settings button. Any other value, including the -1 fallback, just closes the
                // window.
                if (position == 0) {
                    settingsControls.showSettingsWindow(settingsControls.speedAdapter, anchor);
                } else if (position == 1) {
                    settingsControls.showSettingsWindow(settingsControls.trackAdapter, anchor);
                } else {
                    settingsControls.settingsWindow.dismiss();
                }
                break;
            case 4:
                ControlView textControls = ((TrackAdapter) target).controlView;
                PlayerHandle textPlayer = textControls.player;
                if (textPlayer != null && ((PlayerBase) textPlayer).isCommandAvailable(29)) {
                    TrackParameters textParameters = ((PlayerEngine) textControls.player).getTrackParameters();
                    TrackParametersBuilder textBuilder = new TrackParametersBuilder(textParameters);
                    // Clears type 3 overrides. ignoredFlags -3 sets every bit except the value-2
                    // bit, and the empty language list and zero role flags replace the copied
                    // preferences.
                    textBuilder.clearType(3);
                    textBuilder.ignoredFlags = -3;
                    textBuilder.setLanguages(new String[0]);
                    textBuilder.roleFlags = 0;
                    ((PlayerEngine) textControls.player).setTrackParameters(new TrackParameters(textBuilder));
                    textControls.settingsWindow.dismiss();
                }
                break;
            default:
                ControlLayoutManager layoutManager = (ControlLayoutManager) target;
                // Hide callbacks are reset before either animation. A click from any view other
                // than the two overflow buttons only does this reset.
                layoutManager.resetHideCallbacks();
                if (view.getId() == R.id.exo_overflow_show) {
                    layoutManager.showOverflowAnimator.start();
                } else {
                    if (view.getId() == R.id.exo_overflow_hide) {
                        layoutManager.hideOverflowAnimator.start();
                    }
                }
                break;
        }
    }
}
