package com.welreria.developer;

import android.os.AsyncTask;

/**
 * A lookup run in the background for the track info dialog. The screens keep the running one so
 * they can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told on the main thread when a stream's stats are loaded. The info is null when they could
     * not be read.
     */
    public interface LoadListener {
        void onLoadFinished(ResultItem info);
    }
}
