/*
 * The native playback screen. It plays the URL from its Intent extras, shows loading, buffering and
 * error text through PlaybackListener, reports progress to JavaScript every 5 seconds, and emits
 * playbackClosed when the close button dismisses it. The last created screen is kept in instance
 * so that MoviePlayerPlugin.stop can close it.
 */
package com.dallatia.mytv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import engine.PlayerEngine;
import media.ClickHandler;
import media.PlaybackListener;
import ui.ControlView;

public class PlaybackActivity extends Activity {
    public static volatile PlaybackActivity instance = null;

    public TextView loadingText;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PlayerEngine player;
    public double startPosition;
    /** Set once the start position has been applied, so it is applied only once. */
    public boolean startApplied;
    public boolean stopped;
    public boolean dismissed;
    private String url;
    private String title;
    private String kind;
    private String id;
    private int episode;
    private String source;

    /** Emits playbackProgress, then runs again 5 seconds later until playback stops. */
    public final Runnable pendingTask = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            MoviePlayerPlugin.emit("playbackProgress", buildPlaybackData(getPositionSeconds(), getDurationSeconds()));
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        url = getIntent().getStringExtra("mytv.url");
        title = getIntent().getStringExtra("mytv.title");
        kind = getIntent().getStringExtra("mytv.kind");
        id = getIntent().getStringExtra("mytv.id");
        episode = getIntent().getIntExtra("mytv.episode", 0);
        startPosition = getIntent().getDoubleExtra("mytv.start", 0.0);
        source = getIntent().getStringExtra("mytv.source");
        setContentView(R.layout.activity_playback);
        loadingText = findViewById(R.id.loading_text);
        findViewById(R.id.close_button).setOnClickListener(new ClickHandler(0, this));
        player = new PlayerEngine(this);
        ((ControlView) findViewById(R.id.controls)).setPlayer(player);
        player.addListener(new PlaybackListener(this));
        player.setMediaUrl(url);
        player.prepare();
        player.play();
    }

    public JSObject buildPlaybackData(double position, double duration) {
        JSObject data = new JSObject();
        data.put("kind", kind);
        data.put("id", id);
        data.put("episode", episode);
        data.put("title", title);
        data.put("url", url);
        data.put("source", source);
        data.put("position", position);
        data.put("duration", duration);
        return data;
    }

    public double getPositionSeconds() {
        return player.getCurrentPositionMs() / 1000.0;
    }

    public double getDurationSeconds() {
        return Math.max(0.0, player.getDurationMs() / 1000.0);
    }

    /** Closes the screen once, telling JavaScript where playback stood. */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacksAndMessages(null);
        MoviePlayerPlugin.emit("playbackClosed", buildPlaybackData(getPositionSeconds(), getDurationSeconds()));
        finish();
    }

    @Override
    protected void onDestroy() {
        player.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
