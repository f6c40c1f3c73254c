package com.welreria.developer;

/**
 * Told on the main thread when a file's tags are read. It is told on failure too, with every tag
 * null, so the caller can close its progress dialog. A missing tag is null.
 */
public interface TrackInfoListener {
    /**
     * Any of the four may be null, so check each one before display.
     */
    void onTrackInfoLoaded(String title, String artist, String album, String year);
}
