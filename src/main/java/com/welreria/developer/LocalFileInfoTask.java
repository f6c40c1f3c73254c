package com.welreria.developer;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its local path or by an http(s) URL.
 */
public class LocalFileInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is used. Calling with no path throws here, before the try.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path-only form opens local files alone; a URL needs the form with headers.
            if (URLUtil.isNetworkUrl(path)) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every way out, whether the read succeeded or failed.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, and also runs when info is null.
        TrackInfo.deliver(info, listener);
    }
}
