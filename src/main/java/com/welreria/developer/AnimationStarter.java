package com.welreria.developer;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view later without keeping the view alive.
 */
final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation2) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation2;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation animation2 = this.animation;
        if (view != null && animation2 != null) {
            // Skip views that are GONE
            if (view.getVisibility() == 8) {
                return;
            }
            view.startAnimation(animation2);
        }
    }
}
