/*
 * Native ad adapter that does nothing. It is disabled and INACTIVE, and initialize and addAdView
 * return false without changing any view.
 */
package com.welreria.developer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNativeAdapter extends AdViewAdapter {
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
