// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here; not the
// real thing. The app only names this class, as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
