// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here; not the
// real thing. Only the members the app calls. Every load succeeds, and show() displays nothing: it
// reports the ad opened, and closed a moment later, as a person would close it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** How long the ad stays open before it is closed. */
    private static final long SHOWN_MILLIS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * The request and unit id are ignored here; the real SDK fetches an ad over the network, and a
     * load can fail.
     */
    public void loadAd(AdRequest request) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.this.loaded = true;
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!this.loaded) {
            return;
        }
        // An ad is shown once.
        this.loaded = false;
        final AdListener listener = this.adListener;
        if (listener == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
            }
        });
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, SHOWN_MILLIS);
    }
}
