package com.welreria.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    private String adUnitId;
    InterstitialAd interstitialAd;
    /**
     * Builds the request for every load; all hex IDs are registered as test devices, so those
     * devices get test ads.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        List<String> testDevices = Arrays.asList(new String[]{"C36BA00A0052D0C4EDF886FC8141542A", "54D46A2B08061D4486934FC31E896104", "39C7FC77768E8EAC5A7EEA5B55A07532", "EEF6867FE394D633DB780E59C2429A18", "622F48D06F8BFEBB7BEDEDD1B0ECCF76", "224558B933632DBD595992A710B721E7", "40D73F25579F5053D1F0F1D3C31B3DE7", "E44A24B1CC1439DB9CBC887B5A74DD20", "C5716FE9E7BA33AED393E66DBC08F539"});
        if (!testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        // The list is empty, so the block below never runs; a comma-separated list here would add
        // more test devices, with spaces around commas ignored.
        String testDeviceList = "";
        if (!testDeviceList.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            List<String> extras = !testDeviceList.isEmpty() ? Arrays.asList(testDeviceList.split("\\s*,\\s*")) : arrayList;
            if (!extras.isEmpty()) {
                for (int i2 = 0; i2 < extras.size(); i2++) {
                    builder.addTestDevice(extras.get(i2));
                }
            }
        }
        // Without consent, ask for non-personalized ads
        if (!AdHelper.hasPersonalizedAdsConsent()) {
            Bundle extras2 = new Bundle();
            extras2.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras2);
        }
        return builder.build();
    }
    /**
     * Stores the ad unit ID used on each initialization.
     */
    public AdMobInterstitial(String str) {
        this.adUnitId = str;
    }

    @Override
    protected final boolean initializeInterstitial(final Activity activity) {
        if (activity == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("initializeInterstitial: AdMob unitID - ");
        sb.append(this.adUnitId);
        // Uses the application context so the ad does not hold the activity after it finishes.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        if (this.interstitialAd != null) {
            if (!this.interstitialAd.isLoaded()) {
                AdRequest buildAdRequest = buildAdRequest();
                // The listener must be set before loadAd so no load callback is missed.
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        AdMobInterstitial.this.interstitialAd = null;
                        Context context = InterstitialHelperBase.audioContext;
                        // Audio cleanup runs only if showInterstitial found the audio service; the
                        // context is cleared either way.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterAudioReceiver();
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                // Resume the audio that was paused for the ad
                                Intent intent = new Intent("com.welreria.developer.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                intent.putExtra("com.welreria.developer.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                context.startService(intent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                InterstitialHelperBase.waitingForAudioPause = false;
                            }
                        }
                        InterstitialHelperBase.audioContext = null;
                        AdMobInterstitial.this.onInterstitialClosed();
                    }

                    @Override
                    public final void onAdFailedToLoad(int i) {
                        if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                        }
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
                this.interstitialAd.loadAd(buildAdRequest);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("showInterstitial - AdMob unitID");
        sb.append(this.adUnitId);
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        // The receiver and context are set before the pause request so the PAUSED reply is not
        // missed.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        audioContext = activity;
        registerAudioReceiver();
        waitingForAudioPause = true;
        // startService returns null when no such service is found, which decides whether audio
        // handling is needed.
        audioServiceExists = activity.startService(new Intent("com.welreria.developer.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        StringBuilder sb2 = new StringBuilder();
        sb2.append("Audio service exists: ");
        sb2.append(audioServiceExists);
        // Undo the listening set up above when there is no service to answer.
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            audioContext = null;
            waitingForAudioPause = false;
            unregisterAudioReceiver();
        }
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
