/*
 * Reads the tags of one audio asset: doInBackground points a MediaMetadataRetriever at the
 * descriptor's bytes and builds a TrackInfo with TrackInfo.read, then onPostExecute passes the
 * result, or null on failure, to the listener through TrackInfo.deliver.
 */
package com.welreria.developer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's bytes out of the file the descriptor
            // refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from the retriever gives null instead of TrackInfo.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed either way.
            TrackInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        TrackInfo.deliver(info, listener);
    }
}
