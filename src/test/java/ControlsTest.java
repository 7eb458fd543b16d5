/*
 * Robolectric tests of the playback screen's controls. Before each test, a PlaybackActivity opens
 * with only a URL extra, and the test keeps its ControlView and PlayerEngine. Tests click buttons
 * found by their label text, or settings rows by position, then check ControlView state, window
 * flags, the shown adapter and the player's track parameters. Track tests put a chosen
 * TrackParameters on the player first, so each one can check which parts a row clears and which it
 * keeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatia.mytv.PlaybackActivity;
import com.dallatia.mytv.R;

import engine.PlayerEngine;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tracks.TrackParameters;
import tracks.TrackParametersBuilder;

import ui.ControlView;
import ui.SettingViewHolder;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    PlaybackActivity screen;
    ControlView controls;
    PlayerEngine player;

    @Before
    public void openScreen() {
        // Only the URL is given, so the other extras take their defaults in onCreate: null
        // strings, episode 0 and start 0.0.
        Intent intent = new Intent().putExtra("mytv.url", "https://www.watchlakorn.org/egde/abc/master.m3u8");
        screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Runs whatever setup queued on the main looper before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        controls = screen.findViewById(R.id.controls);
        player = screen.player;
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly. It returns
     * null when none matches, so clicking a missing label fails with a NullPointerException.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test is part of the loop condition, so a leaf that is not a matching
        // TextView ends with null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    View button(String text) {
        return find(controls, text);
    }

    /** The list shown in the settings window. */
    RecyclerView shownList() {
        // Asserted first, so a closed window fails clearly instead of returning the last content
        // view.
        assertTrue(controls.settingsWindow.isShowing());
        return (RecyclerView) controls.settingsWindow.getContentView();
    }

    @Test
    public void fullscreenFlips() {
        // The second click checks the toggle back: both the field and FLAG_FULLSCREEN return to
        // off.
        button("Fullscreen").performClick();
        assertTrue(controls.fullscreen);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        button("Fullscreen").performClick();
        assertFalse(controls.fullscreen);
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void settingsRowsOpenTheSpeedAndAudioListsAndAnyOtherRowCloses() {
        controls.settingsButton.performClick();
        // Row 0 swaps the window's list to the speed adapter. Settings is reopened before row 1 is
        // clicked.
        shownList().getChildAt(0).performClick();
        assertSame(controls.speedAdapter, shownList().getAdapter());
        controls.settingsButton.performClick();
        shownList().getChildAt(1).performClick();
        assertSame(controls.trackAdapter, shownList().getAdapter());
        // A holder built with an unrecognised label stands for any other row, and its click closes
        // the window.
        new SettingViewHolder(controls, new RecyclerView(screen), controls.settingsAdapter, "Detached").itemView.performClick();
        assertFalse(controls.settingsWindow.isShowing());
    }

    @Test
    public void audioAutoClearsTypeOneAndShowsAuto() {
        TrackParametersBuilder chosen = new TrackParametersBuilder(null);
        // The audio type is set up with an override and a disabled entry, next to a text override,
        // so the test shows the Auto row clears only type 1.
        chosen.overrides.put(1, "audio-en");
        chosen.overrides.put(3, "text-th");
        chosen.disabledTypes.add(1);
        player.setTrackParameters(new TrackParameters(chosen));
        controls.settingsAdapter.descriptions[1] = "English";
        controls.showSettingsWindow(controls.trackAdapter, controls.settingsButton);
        shownList().getChildAt(0).performClick();
        assertFalse(player.getTrackParameters().overrides.containsKey(1));
        assertEquals("text-th", player.getTrackParameters().overrides.get(3));
        assertFalse(player.getTrackParameters().disabledTypes.contains(1));
        assertEquals("Auto", controls.settingsAdapter.descriptions[1]);
        assertFalse(controls.settingsWindow.isShowing());
    }

    @Test
    public void subtitlesNoneClearsTypeThreeAndTextPreferences() {
        TrackParametersBuilder chosen = new TrackParametersBuilder(null);
        chosen.overrides.put(3, "text-th");
        // Preferred languages and role flags are set so the test can check that None clears them
        // along with the type 3 override. The expected values are the exact ones written by that
        // row.
        chosen.setLanguages(new String[]{"th"});
        chosen.roleFlags = 5;
        player.setTrackParameters(new TrackParameters(chosen));
        button("Subtitles").performClick();
        shownList().getChildAt(0).performClick();
        TrackParameters now = player.getTrackParameters();
        assertFalse(now.overrides.containsKey(3));
        assertEquals(-3, now.ignoredFlags);
        assertArrayEquals(new String[0], now.languages);
        assertEquals(0, now.roleFlags);
        assertFalse(controls.settingsWindow.isShowing());
    }

    @Test
    public void withoutAPlayerTheTrackRowsDoNothing() {
        // With no player, neither track list's first row acts: the window stays open and the audio
        // description keeps its value.
        controls.setPlayer(null);
        controls.settingsAdapter.descriptions[1] = "English";
        controls.showSettingsWindow(controls.trackAdapter, controls.settingsButton);
        shownList().getChildAt(0).performClick();
        controls.showSettingsWindow(controls.textTrackAdapter, controls.settingsButton);
        shownList().getChildAt(0).performClick();
        assertTrue(controls.settingsWindow.isShowing());
        assertEquals("English", controls.settingsAdapter.descriptions[1]);
    }

    @Test
    public void overflowButtonsAnimateAndOtherClicksOnlyRearmTheAutoHide() {
        // A plain click shows the controls at full alpha without starting either overflow
        // animator. After four seconds of looper time, the auto-hide has dropped alpha to zero.
        controls.performClick();
        assertEquals(1f, controls.getAlpha(), 0);
        assertFalse(controls.layoutManager.showOverflowAnimator.isStarted() || controls.layoutManager.hideOverflowAnimator.isStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0f, controls.getAlpha(), 0);
        // The overflow buttons are looked up by id, and each click starts its own animator.
        screen.findViewById(R.id.exo_overflow_show).performClick();
        assertTrue(controls.layoutManager.showOverflowAnimator.isStarted());
        screen.findViewById(R.id.exo_overflow_hide).performClick();
        assertTrue(controls.layoutManager.hideOverflowAnimator.isStarted());
    }
}
