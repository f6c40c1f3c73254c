package com.welreria.developer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the content view and action bar, hands the theme colours to the
 * screen, loads the ads after creation and shows a loaded interstitial when the screen is left.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * navigationStyle is not consulted. A screen counts as reachable only when it is an
         * AndromoActivity listing at least one parent class name; null or an empty array means no.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate, so the screen finds its views right after.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The theme gives the action bar; a screen without a toolbar hides it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
        // Posted rather than called, so the ad load runs after onCreate has returned, not while
        // the screen is still being built.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The screen's onCreate has returned by now, so the music controls are inflated when the
     * colours reach onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 unless toolbar_theme resolves to a non-zero resource.
        int textColor = -1;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            textColor = ThemeAttrs.getContrastColor(ThemeAttrs.getThemedContext(this, themeResId));
        }
        onToolbarSwatchReady(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary), textColor);
    }

    /**
     * Receives the toolbar colour and the text colour on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Runs once after the screen is created; loads the interstitial shown when the screen is left.
     */
    public void onDelayedAdLoad() {
        InterstitialHelperBase interstitial = AdHelper.getInterstitial(this);
        // A loaded ad is kept, so coming back to a screen does not request another one.
        if (interstitial.isEnabled() && !interstitial.isInterstitialLoaded()) {
            interstitial.initializeInterstitial(this);
        }
    }

    /**
     * A loaded interstitial is shown first; the screen finishes when it closes.
     */
    @Override
    public void onBackPressed() {
        InterstitialHelperBase interstitial = AdHelper.getInterstitial(this);
        if (interstitial.isInterstitialLoaded()) {
            // Set before showing so that closing the ad finishes this screen. It is cleared if
            // showing fails, so a later close does not finish it.
            interstitial.finishOnClose = this;
            if (interstitial.showInterstitial(this)) {
                return;
            }
            interstitial.finishOnClose = null;
        }
        // Reached when no ad is loaded or the ad could not be shown.
        super.onBackPressed();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }
}
