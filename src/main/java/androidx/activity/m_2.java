/*
 * Runnable posted to an activity's UI thread; kind 10 finishes the activity.
 */
package androidx.activity;

import android.app.Activity;

public final class m_2 implements Runnable {
    public final int kind;
    public final Activity activity;

    public m_2(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
