/*
 * Interstitial helper with no behavior: it reports itself as not enabled, never loaded and
 * INACTIVE, and it ignores the activity it is given.
 */
package com.welreria.developer;

import android.app.Activity;

public final class IdleInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final void destroy() {
    }

    @Override
    protected final int getStatus() {
        return AdStatus.INACTIVE;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }
}
