package com.welreria.developer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the adapters that put an ad view (banner, native, overlay) into a screen.
 */
public abstract class AdViewAdapter {
    /**
     * Checked before addAdView; AdHelper attaches no banner while this is false.
     */
    protected abstract boolean isEnabled();

    protected abstract boolean initialize(Activity activity, View view);

    /**
     * Adds the ad view to the container at the index (-1 adds it last); false when nothing was
     * added.
     */
    public abstract boolean addAdView(Activity activity, ViewGroup container, int index);

    /**
     * Returns an AdStatus code.
     */
    protected abstract int getStatus();
}
