/*
 * Stand-in for the player UI's control layout manager (plain): animators that show and hide the
 * overflow bar, and the auto-hide of the controls, re-armed by each touch of the controls.
 */
package ui;

import android.animation.ValueAnimator;
import android.view.View;

public class ControlLayoutManager {
    public final ValueAnimator showOverflowAnimator = ValueAnimator.ofFloat(0f, 1f);
    public final ValueAnimator hideOverflowAnimator = ValueAnimator.ofFloat(1f, 0f);
    private final View controls;
    private final Runnable hideControls;

    public ControlLayoutManager(View controls, View overflowBar) {
        this.controls = controls;
        this.hideControls = () -> controls.setAlpha(0f);
        ValueAnimator.AnimatorUpdateListener fade = animator -> {
            float alpha = (float) animator.getAnimatedValue();
            overflowBar.setAlpha(alpha);
            overflowBar.setVisibility(alpha > 0f ? View.VISIBLE : View.GONE);
        };
        showOverflowAnimator.addUpdateListener(fade);
        hideOverflowAnimator.addUpdateListener(fade);
    }

    public void resetHideCallbacks() {
        controls.setAlpha(1f);
        controls.removeCallbacks(hideControls);
        controls.postDelayed(hideControls, 3000);
    }
}
