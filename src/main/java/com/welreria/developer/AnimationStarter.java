/*
 * Runnable that starts a stored animation on a view when run. It holds the view only weakly, so a
 * pending run does not keep the view alive.
 */
package com.welreria.developer;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        if (view != null && this.animation != null) {
            // A GONE view is skipped, but an INVISIBLE view still has the animation started.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            view.startAnimation(this.animation);
        }
    }
}
