package com.welreria.developer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers. While an ad shows, the audio service is asked to pause; the
 * item it paused comes back in its PAUSED broadcast, so it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {
    /**
     * This state is static and shared by every helper, because all of them pause and resume the
     * same audio service.
     */
    static Context audioContext;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    static boolean waitingForAudioPause;
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PAUSED broadcast is kept only while a pause is awaited. Any other one leaves
            // pausedAudioItem as it was.
            if (waitingForAudioPause) {
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                // Cleared so that a later PAUSED broadcast cannot replace the item that was kept.
                waitingForAudioPause = false;
            }
        }
    };

    /**
     * The screen that was left with back while the ad shows; it finishes when the ad closes.
     */
    Activity finishOnClose;

    /**
     * broadcastManager must be set before this is called.
     */
    static void registerAudioReceiver() {
        broadcastManager.registerReceiver(audioReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    static void unregisterAudioReceiver() {
        broadcastManager.unregisterReceiver(audioReceiver);
    }

    protected abstract boolean isEnabled();

    /**
     * Starts loading an ad; false when no load was started.
     */
    protected abstract boolean initializeInterstitial(Activity activity);

    /**
     * Shows the loaded ad; false when there is none.
     */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void destroy();

    /**
     * Drops the ad; helpers without one have nothing to drop.
     */
    protected void reset() {
    }

    protected abstract int getStatus();

    protected abstract boolean isInterstitialLoaded();

    protected void onInterstitialClosed() {
        if (this.finishOnClose != null) {
            // Cleared before finish(), so a second close does not finish the screen again.
            Activity activity = this.finishOnClose;
            this.finishOnClose = null;
            activity.finish();
        }
    }

    /**
     * A failed load leaves no ad, so back leaves the screen at once; nothing waits for it.
     */
    protected void onInterstitialFailed() {
    }
}
