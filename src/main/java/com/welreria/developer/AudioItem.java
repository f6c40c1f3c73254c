package com.welreria.developer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset in the playlist folder, a remote file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. The token is the value used for it in the screens' track type arrays.
     */
    public enum TrackType {
        /** An audio file in the playlist's asset folder. */
        FILE("file"),
        /** An audio file at an http(s) URL; it can be downloaded to the cache. */
        URL("url"),
        /** A live stream: no length, not cached. */
        LIVE("live");

        /**
         * fromToken matches tokens without case, so no two types may share a token that differs
         * only in case.
         */
        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type named by a track type token; anything unknown is a FILE. */
        public static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(token)) {
                    return type;
                }
            }
            // A null token matches nothing, because equalsIgnoreCase(null) is false, so it also
            // gives FILE.
            return FILE;
        }
    }

    /**
     * EMPTY has a null uri. sameTrackAs is therefore false for it against any item, including
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    /** Asset path (relative to the playlist folder) or URL; also the cache key. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType streamType;

    public AudioItem(String title, String description, String uri, TrackType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /** The shared "no item" instance; it is the same track as nothing. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return streamType == TrackType.URL && isShareable();
    }

    public boolean isAsset() {
        return streamType == TrackType.FILE;
    }

    public boolean sameTrackAs(AudioItem other) {
        // Tracks are matched by uri alone, so title and type play no part. Two items with null
        // uris are never the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side gives false.
        return a != null && a.sameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
