package com.welreria.developer;

import android.os.Environment;

/**
 * Settings of the download cache. The cached files live on external storage (see
 * AudioCacheService), so they can be trusted, and new ones written, only while it is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Cached files may be trusted and kept: the external storage that holds them is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left queued are started again when there is storage to take them. */
    public static boolean isAutoDownloadEnabled() {
        // This has no setting of its own: auto-download is on exactly while storage is mounted.
        return isStorageAvailable();
    }
}
