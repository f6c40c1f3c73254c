package com.welreria.developer;

/**
 * A live stream's stats, as its Shoutcast server reports them in 7.html.
 */
public class ResultItem {
    /**
     * Shared by every caller. Writing to its public fields would change what all callers see as
     * "no stats".
     */
    private static final ResultItem EMPTY = new ResultItem();

    /**
     * Non-zero when the stream is online.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one instance that stands for "no stats"; callers compare against it by identity.
     */
    public static ResultItem empty() {
        return EMPTY;
    }

    /**
     * The title now playing on the stream, or an empty string.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
