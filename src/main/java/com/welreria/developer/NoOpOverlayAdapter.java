/*
 * Overlay adapter that does nothing: it reports itself as disabled and INACTIVE and returns false
 * from initialize and addAdView.
 */
package com.welreria.developer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpOverlayAdapter extends AdViewAdapter {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean addAdView(Activity activity, ViewGroup container, int index) {
        return false;
    }

    @Override
    protected final int getStatus() {
        return AdStatus.INACTIVE;
    }
}
