package com.welreria.developer;

/**
 * The record AudioCacheService keeps for one track URI: its cache and play state, the name of its
 * downloaded file under the cache folder, and its resume position.
 */
public class CacheItem {

    public static enum CacheState {
        NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The download is kept: its file stays the track's cached copy whatever the state says. */
    public boolean downloaded;
    /** Name of the downloaded file under the cache folder; null or empty when there is none. */
    public String cachedPath;
    public CacheState state = CacheState.NONE;
    /** Resume position in milliseconds. */
    public int playbackPosition;

    public CacheItem() {
    }

    /**
     * The copy goes field by field, so a field added to the class must be added here too.
     */
    public CacheItem(CacheItem other) {
        this.downloaded = other.downloaded;
        this.cachedPath = other.cachedPath;
        this.state = other.state;
        this.playbackPosition = other.playbackPosition;
    }
}
