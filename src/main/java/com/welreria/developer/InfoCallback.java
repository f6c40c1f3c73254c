package com.welreria.developer;

/**
 * Receives the tags of a track; the info is null when none could be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
