/*
 * Loads one full-screen interstitial ad from the Google Mobile Ads SDK for a fixed ad unit id and
 * pauses app audio while it shows. initializeInterstitial creates the ad, builds its request,
 * attaches a listener and starts loading. showInterstitial runs only once the ad reports loaded.
 * It stores the activity in the base class's static audio fields and asks AudioService to pause,
 * and onAdClosed undoes this. A close or a failed load clears interstitialAd, so
 * initializeInterstitial must run again before the next show.
 */
package com.welreria.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Set once by the constructor and not checked, so a null id reaches setAdUnitId as it is.
     */
    private String adUnitId;
    /**
     * Null before initializeInterstitial and again after a close, a failed load, destroy or reset;
     * every reader treats null as not ready.
     */
    InterstitialAd interstitialAd;
    /**
     * Builds a new request for each load, with a fixed set of test devices and, when consent is
     * missing, a non-personalized flag.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // A device whose id is in this list gets test ads instead of live ones.
        List<String> testDevices = Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"});
        if (!testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        String testDeviceList = "";
        if (!testDeviceList.isEmpty()) {
            List<String> extras = !testDeviceList.isEmpty() ? Arrays.asList(testDeviceList.split("\\s*,\\s*")) : new ArrayList<String>();
            if (!extras.isEmpty()) {
                for (int i = 0; i < extras.size(); i++) {
                    builder.addTestDevice(extras.get(i));
                }
            }
        }
        // Without consent, ask for non-personalized ads
        if (!AdHelper.hasPersonalizedAdsConsent()) {
            Bundle networkExtras = new Bundle();
            networkExtras.putString("npa", "1");
            // The bundle is keyed to AdMobAdapter, so the npa flag goes to that network adapter.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
        }
        return builder.build();
    }
    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    protected final boolean initializeInterstitial(final Activity activity) {
        if (activity == null) {
            return false;
        }
        // The application context keeps the ad from holding a reference to the activity itself.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        if (this.interstitialAd != null) {
            if (!this.interstitialAd.isLoaded()) {
                AdRequest adRequest = buildAdRequest();
                // The listener is attached before loadAd so that the result callbacks reach it.
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        // A shown ad is never reused, so isInterstitialLoaded returns false until
                        // the next initialization.
                        AdMobInterstitial.this.interstitialAd = null;
                        Context context = InterstitialHelperBase.audioContext;
                        // Audio is restored only if showInterstitial found the service; if not,
                        // showInterstitial already unregistered the receiver.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterAudioReceiver();
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                // Resume the audio that was paused for the ad
                                Intent intent = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, context, AudioService.class);
                                intent.putExtra(AudioService.EXTRA_AUDIO_ITEM, InterstitialHelperBase.pausedAudioItem);
                                context.startService(intent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                // Nothing was recorded as paused, so the wait for the pause signal
                                // is just cancelled.
                                InterstitialHelperBase.waitingForAudioPause = false;
                            }
                        }
                        InterstitialHelperBase.audioContext = null;
                        AdMobInterstitial.this.onInterstitialClosed();
                    }

                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                        }
                        // The error code is ignored: any failure drops the ad and reports to the
                        // base class.
                        AdMobInterstitial.this.interstitialAd = null;
                        AdMobInterstitial.this.onInterstitialFailed();
                    }

                    @Override
                    public final void onAdLoaded() {
                        if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                        }
                    }

                    @Override
                    public final void onAdOpened() {
                        if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                        }
                    }
                });
                this.interstitialAd.loadAd(adRequest);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        audioContext = activity;
        registerAudioReceiver();
        // Set before startService, so the flag is already true before the service can respond.
        waitingForAudioPause = true;
        // startService returns null when no service matches the intent, which is how a missing
        // AudioService is detected.
        audioServiceExists = activity.startService(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING, null, activity, AudioService.class)) != null;
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            audioContext = null;
            waitingForAudioPause = false;
            unregisterAudioReceiver();
        }
        // The ad is shown whether or not audio could be paused.
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final void destroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final int getStatus() {
        return AdStatus.ACTIVE;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }
}
