package com.welreria.developer;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Holds the app's ad set-up: an AdMob interstitial shown when a screen is left, and a banner
 * adapter that adds no banner.
 */
public final class AdHelper {
    private static boolean personalizedAdsConsent;
    private static final AdViewAdapter bannerAdapter = new NoOpBannerAdapter();
    private static InterstitialHelperBase interstitial;

    private AdHelper() {
    }

    /**
     * Without the user's consent only non-personalized ads are requested; consent is never asked
     * here, so it stays false.
     */
    static boolean hasPersonalizedAdsConsent() {
        return personalizedAdsConsent;
    }

    /**
     * Created on first use and shared by every screen afterwards; the context only supplies the ad
     * unit id, so later contexts are ignored.
     */
    static InterstitialHelperBase getInterstitial(Context context) {
        if (interstitial == null) {
            interstitial = new AdMobInterstitial(context.getString(R.string.admob_interstitial_unit_id));
        }
        return interstitial;
    }

    /**
     * Asks the banner adapter for a banner in the screen's ad slot.
     */
    static void attachBanner(Activity activity, LinearLayout container) {
        if (container != null && bannerAdapter.isEnabled()) {
            // -1 puts the banner after the container's existing children; a null container is
            // skipped.
            bannerAdapter.addAdView(activity, container, -1);
        }
    }

    /**
     * Ads keep their state when a screen comes back: a loaded interstitial stays for back.
     */
    static void onActivityRestart() {
    }
}
