/*
 * Robolectric tests of the interstitial ad flow, run through AppHost. A shadow of the SDK's
 * InterstitialAd records each ad request and can make every load fail. The tests launch screens,
 * press back and advance the main looper's clock, then check whether the screen is finishing,
 * whether an ad counts as loaded, and what state AudioService is in. setUp resets the shadow's
 * static fields and the static helper's ad, because both otherwise carry over from the previous
 * test. After back, a plain run leaves the screen open; it is finishing only after runFor(1000).
 */
package com.welreria.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.welreria.developer.AudioService.PlayerState;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Ads: the interstitial loaded on open and shown on back, audio paused and resumed around it, banner slot, restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTest.ShadowInterstitialAd.class)
public class AdTest {
    private AppHost host;
    private AdMobInterstitial ads;

    /** Notes each ad request; while failLoads is set, the SDK reports every load failed instead. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * The request most recently passed to loadAd. It is static so tests can read it without a
         * handle on the shadow instance.
         */
        static AdRequest request;
        /**
         * While set, loadAd never reaches the SDK and only the failure callback fires.
         */
        static boolean failLoads;
        @RealObject
        private InterstitialAd real;
        /**
         * Kept so that a faked failure can be reported to the same listener the app registered.
         */
        private AdListener listener;

        @Implementation
        protected void setAdListener(AdListener listener) {
            this.listener = listener;
            // The @Direct reflector runs InterstitialAd's own setAdListener, so the real object
            // still gets the listener and its real callbacks keep working.
            reflector(AdReflector.class, this.real).setAdListener(listener);
        }

        @Implementation
        protected void loadAd(AdRequest request) {
            ShadowInterstitialAd.request = request;
            if (failLoads) {
                // The failure is posted to the main looper rather than called inline. It therefore
                // arrives only when the test runs the looper, as an asynchronous SDK callback
                // would. The error code is 0.
                new Handler(Looper.getMainLooper()).post(() -> this.listener.onAdFailedToLoad(0));
            } else {
                reflector(AdReflector.class, this.real).loadAd(request);
            }
        }
    }

    @ForType(InterstitialAd.class)
    interface AdReflector {
        @Direct
        void setAdListener(AdListener listener);

        @Direct
        void loadAd(AdRequest request);
    }

    @Before
    public void setUp() {
        // Both shadow fields are static and would otherwise hold the previous test's values.
        ShadowInterstitialAd.request = null;
        ShadowInterstitialAd.failLoads = false;
        this.host = new AppHost();
        // The interstitial helper is static: drop the ad an earlier test left.
        this.ads = (AdMobInterstitial) AdHelper.getInterstitial(this.host.app);
        this.ads.interstitialAd = null;
    }

    /**
     * This is the AudioService instance AppHost created, which is the same one the screens bind
     * to.
     */
    private PlayerState audioState() {
        return this.host.service(AudioService.class).getState();
    }

    /** Starts the screen's playlist with its Play button. */
    private void play(Activity screen) throws Exception {
        screen.findViewById(R.id.play).performClick();
        // waitFor gives up silently after about 500 polls of 10 ms, so the assertion below is what
        // makes a timeout fail.
        this.host.waitFor(() -> audioState() == PlayerState.Playing);
        assertEquals(PlayerState.Playing, audioState());
    }

    @Test
    public void openingAScreenLoadsANonPersonalisedInterstitial() throws Exception {
        assertFalse(this.ads.isInterstitialLoaded());
        this.host.launch("Audio451759");
        assertTrue(this.ads.isInterstitialLoaded());
        // The AdMob adapter's extras bundle carries "npa" = "1", which is the SDK's flag for a
        // non-personalised ad request.
        assertEquals("1", ShadowInterstitialAd.request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void backShowsTheAdAndTheScreenClosesAfterIt() throws Exception {
        Activity screen = this.host.launch("Audio451761");
        screen.onBackPressed();
        // After one run the ad has been shown and no longer counts as loaded, but the screen is
        // not yet finishing.
        this.host.run();
        assertFalse(screen.isFinishing());
        assertFalse(this.ads.isInterstitialLoaded());
        // Only after 1000 ms of looper time does the screen finish.
        this.host.runFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adPausesThePlayingTrackAndResumesItWhenClosed() throws Exception {
        Activity screen = this.host.launch("Audio451759");
        play(screen);
        screen.onBackPressed();
        this.host.run();
        assertEquals(PlayerState.Paused, audioState());
        // The static pausedAudioItem holds the item paused for the ad while it shows. It is null
        // again once playback resumes.
        assertEquals("Tone A", InterstitialHelperBase.pausedAudioItem.title);
        this.host.runFor(1000);
        assertTrue(screen.isFinishing());
        assertEquals(PlayerState.Playing, audioState());
        assertNull(InterstitialHelperBase.pausedAudioItem);
    }

    @Test
    public void aTrackPausedBeforeTheAdStaysPaused() throws Exception {
        Activity screen = this.host.launch("Audio451759");
        play(screen);
        // The user pauses before pressing back, so no pausedAudioItem is recorded and nothing is
        // resumed after the ad.
        screen.findViewById(R.id.pause).performClick();
        this.host.run();
        assertEquals(PlayerState.Paused, audioState());
        screen.onBackPressed();
        this.host.runFor(1000);
        assertTrue(screen.isFinishing());
        assertEquals(PlayerState.Paused, audioState());
    }

    @Test
    public void afterAFailedLoadBackClosesTheScreenAtOnce() throws Exception {
        // Set before launch, so the load made on opening fails. A request is still recorded.
        ShadowInterstitialAd.failLoads = true;
        Activity screen = this.host.launch("Audio451759");
        assertTrue(ShadowInterstitialAd.request != null);
        assertFalse(this.ads.isInterstitialLoaded());
        screen.onBackPressed();
        // No looper run is needed: with no ad loaded, back finishes the screen synchronously.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerSlotStaysEmpty() throws Exception {
        Activity screen = this.host.launch("Audio451760");
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void anExpandableScreenKeepsItsLoadedAdWhenRestarted() throws Exception {
        // The screen is built through its own controller rather than launch(), so the test can
        // pause, stop and restart it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(this.host.app, Audio451760.class.getName());
        ActivityController<Audio451760> controller = Robolectric.buildActivity(Audio451760.class, main).setup();
        this.host.run();
        controller.pause().stop();
        this.host.run();
        // After a stop and restart the ad loaded earlier still counts as loaded, and back shows it
        // before the screen finishes.
        controller.restart().resume();
        this.host.run();
        assertTrue(this.ads.isInterstitialLoaded());
        Activity screen = controller.get();
        screen.onBackPressed();
        this.host.run();
        assertFalse(screen.isFinishing());
        this.host.runFor(1000);
        assertTrue(screen.isFinishing());
    }
}
