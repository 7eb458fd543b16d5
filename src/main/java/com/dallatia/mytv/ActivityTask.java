/*
 * Runnable posted to an activity's UI thread; kind 10 finishes the activity.
 */
package com.dallatia.mytv;

import android.app.Activity;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final Activity activity;

    public ActivityTask(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
