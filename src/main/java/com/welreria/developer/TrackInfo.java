package com.welreria.developer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, and that null is kept.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Releases a retriever, whether or not its data source could be set.
     */
    static void release(MediaMetadataRetriever retriever) {
        // Any IOException is logged, so releasing never throws to the caller.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags to the listener (the tasks call it from onPostExecute, on the main thread); a
     * failed lookup (null) hands on no tags, so the listener is called all the same.
     */
    static void deliver(TrackInfo info, TrackInfoListener listener) {
        if (info == null) {
            info = new TrackInfo();
        }
        // The listener must not be null.
        listener.onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
    }
}
