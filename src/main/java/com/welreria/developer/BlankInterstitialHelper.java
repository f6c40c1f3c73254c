/*
 * Interstitial helper that never loads or shows anything. Every query returns false or INACTIVE,
 * and destroy does nothing.
 */
package com.welreria.developer;

import android.app.Activity;

public final class BlankInterstitialHelper extends InterstitialHelperBase {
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
