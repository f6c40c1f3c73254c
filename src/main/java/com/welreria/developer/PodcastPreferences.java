package com.welreria.developer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The preferred stream type, stored by its enum name in the default preferences; STREAM when
     * none is stored.
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException when the stored name matches no constant, such
        // as one renamed or removed.
        return StreamType.valueOf(preferences.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
