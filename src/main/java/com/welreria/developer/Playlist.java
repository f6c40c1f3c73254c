package com.welreria.developer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of {@link AudioItem}s with its current track, play order and modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a screen's list is made; the screens build theirs from their arrays (AUTOMATIC). */
    public enum LoadMode { AUTOMATIC }

    /** Why the list moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Track type token of an entry that is a playlist file (.m3u or .pls) to expand. */
    static final String PLAYLIST_TOKEN = "playlist";

    public String id;
    public String title;
    /** Asset folder the asset tracks are opened from: folder + "/" + uri. */
    public String folder;
    public String description;
    public String location;
    public String creator;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Last known state of the player, for the current track. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by the nested builders. No method of Playlist changes it afterwards.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in shuffle mode: order[n] is the index of the n-th track to play. */
    private int[] order;
    /**
     * Either -1 for no current track or a valid index; every setter here keeps it so.
     */
    private int currentIndex = -1;

    /**
     * Called before lists are compared. Playlist keeps no static state that must be set up first,
     * so there is nothing to do.
     */
    public static void ensureLoaded() {
    }

    /** Whether a screen's arrays hold a playlist entry, so its list has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        // Only entries that also have a file count, so types beyond the files array are ignored.
        int count = Math.min(types.length, context.getResources().getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (PLAYLIST_TOKEN.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at index current; an invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same logical playlist: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Lists without an id are never the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    /** Identity: other is this very list object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** Whether other already plays in this list's shuffled order, so it needs no shuffle of its own. */
    public boolean sharesOrderWith(Playlist other) {
        // Compared by value, so lists shuffled alike share an order. Two unshuffled lists share
        // one only when they are the same object.
        return other == this || (other != null && order != null && Arrays.equals(order, other.order));
    }

    /** Makes a new random play order, used while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        // Inside-out shuffle: step i puts i at a random slot j <= i and moves the old value of
        // that slot to i. This gives every permutation of 0..size-1 with equal chance. With size 2
        // and j=0 at i=1, the order is [1, 0].
        int[] newOrder = new int[items.size()];
        Random random = new Random();
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. A finished track is played again in ONE_TRACK
     * mode; after the last track the list starts over unless repeat is OFF, which leaves no
     * current track.
     */
    public void advance(AdvanceReason reason) {
        // An empty list is left alone. In ONE_TRACK mode a finished track stays current, while a
        // MANUAL skip still moves on.
        if (items.isEmpty() || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track, playPosition gives -1, so playing starts at position 0 of the
        // play order.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // With 3 tracks, position 2 + 1 = 3 wraps to 0 in ONE_TRACK or ALL_TRACKS and to -1
            // (no track) when repeat is OFF.
            position = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        currentIndex = position == -1 ? -1 : trackAt(position);
    }

    /** Moves to the previous track of the play order; before the first, to the last unless repeat is OFF. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, previous starts from the last position of the play order.
        int position = currentIndex == -1 ? items.size() - 1 : playPosition(currentIndex) - 1;
        if (position < 0) {
            // With repeat OFF, previous on the first track stays there, while advance past the
            // last leaves no track.
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(position);
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // null means the play order is the index order.
            return null;
        }
        // Shuffles lazily on first use in SHUFFLE mode, or when the size no longer matches, so
        // order always covers every index. Turning shuffle off and on again keeps the old order.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /** Position of the track at index in the play order; -1 for no track. */
    private int playPosition(int index) {
        int[] playOrder = playOrder();
        // -1 passes through, so no current track maps to position -1.
        if (playOrder == null || index == -1) {
            return index;
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        // position must lie in 0..size-1.
        return playOrder == null ? position : playOrder[position];
    }

    /**
     * Builds a Playlist from a screen's track arrays (files, titles, descriptions, track type
     * tokens). Entries of type "playlist" name an .m3u or .pls file, an asset under the playlist
     * folder or an http URL, and are expanded into its tracks; build() then blocks and may be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** Application context of the screens, for the asset playlists of the manager's expanders. */
        private static volatile Context appContext;

        /** Storage key of the list; the built list's id and asset folder. */
        public String storageKey;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Class name of the screen the list belongs to. */
        public String ownerClass;
        public String description;
        public String location;
        public String creator;
        public String image;

        private final String id;
        private final String title;
        /**
         * Until setTracks is called, build() gives an empty list rather than failing.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean started;
        /**
         * volatile because build() runs on one thread while the flags are read or set from
         * another.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Both id and title stay null, so build() takes the id from storageKey.
            this(null, null);
            // Holds the application context rather than the screen, so this static field keeps no
            // Activity. Every expander shares it, including those made with (id, title).
            appContext = context.getApplicationContext();
        }

        /** An expander for the list with this id (its asset folder) and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return setTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The list, with its playlist entries expanded; null if one could not be read or on cancel. */
        public Playlist build() {
            // Set once and never cleared, so isPending() stays false after build() ends.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                // Each of id and storageKey falls back to the other, so either one alone names
                // both the id and the asset folder.
                playlist.id = id != null ? id : storageKey;
                playlist.folder = storageKey != null ? storageKey : id;
                playlist.title = title;
                playlist.description = description;
                playlist.location = location;
                playlist.creator = creator;
                playlist.image = image;
                // A null mode keeps the defaults SEQUENTIAL and OFF.
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                // Cancel is checked between entries, and within an expansion between the lines
                // read.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // entry() allows the titles, descriptions and types arrays to be shorter than
                    // files. A missing value is null.
                    String type = entry(types, i);
                    if (PLAYLIST_TOKEN.equalsIgnoreCase(type)) {
                        expand(playlist, files[i], entry(titles, i), entry(descriptions, i));
                    } else {
                        playlist.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                                AudioItem.TrackType.fromToken(type)));
                    }
                }
                // A cancel that arrives after the last entry still gives null, never a partial
                // list.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every way out, including when an exception escapes.
                running = false;
            }
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag. A blocking connect or read still runs until its timeout.
            cancelled = true;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** Adds the tracks of the playlist file; a track without a title of its own gets the entry's. */
        private void expand(Playlist playlist, String file, String entryTitle, String entryDescription) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            List<String> lines = readLines(remote ? openUrl(file) : openAsset(playlist.folder, file));
            // Each entry is {location, title, length in seconds}.
            ArrayList<String[]> entries = new ArrayList<String[]>();
            // readLines has already trimmed the lines, dropped empty ones and removed BOMs, so the
            // first line decides the format. Anything without "[playlist]" there is read as .m3u.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                // .pls: FileN=, TitleN=, LengthN= lines
                String[] keys = { "file", "title", "length" };
                TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // A line without '=', or one that starts with it, gets an empty key and
                    // matches no field.
                    String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                    for (int field = 0; field < keys.length; field++) {
                        // The name needs a suffix: "File12=x" sets field 0 of entry 12, and
                        // "File=x" is skipped. "Filename1" fails the number parse and is skipped
                        // too.
                        if (key.startsWith(keys[field]) && key.length() > keys[field].length()) {
                            try {
                                Integer number = Integer.valueOf(key.substring(keys[field].length()));
                                if (!numbered.containsKey(number)) {
                                    numbered.put(number, new String[3]);
                                }
                                // A repeated key with the same number overwrites the earlier value
                                // of that field.
                                numbered.get(number)[field] = line.substring(equals + 1).trim();
                            } catch (NumberFormatException e) {
                                // not a numbered entry key
                            }
                        }
                    }
                }
                // The TreeMap yields entries by number, not by line order, and gaps are passed
                // over.
                entries.addAll(numbered.values());
            } else {
                // .m3u: locations, each after an optional "#EXTINF:length,title" line
                String[] info = new String[3];
                for (String line : lines) {
                    // Case-insensitive; 8 is the length of "#EXTINF:".
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Name" gives length "123" and title "Name". Without a comma,
                        // the rest is the length and the title is null.
                        info[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        info[1] = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.startsWith("#")) {
                        info[0] = line;
                        entries.add(info);
                        // A fresh array each time, so the entries already added are not
                        // overwritten.
                        info = new String[3];
                    }
                }
            }
            for (String[] entry : entries) {
                // .pls entries that have a title or length but no File line are skipped.
                if (entry[0] == null) {
                    continue;
                }
                String uri;
                // A location with any scheme is kept as it is.
                if (entry[0].contains("://")) {
                    uri = entry[0];
                } else if (remote) {
                    uri = new URL(new URL(file), entry[0]).toString();
                } else {
                    // A relative name gets the playlist file's own folder. When file has no '/',
                    // lastIndexOf gives -1 and the name is used unchanged. For example,
                    // "lists/a.m3u" with "b.mp3" gives "lists/b.mp3".
                    uri = file.substring(0, file.lastIndexOf('/') + 1) + entry[0];
                }
                // Only http(s) URIs are streamed, and any other URI is FILE. A negative length,
                // such as "-1", marks a live stream.
                AudioItem.TrackType type = !uri.startsWith("http://") && !uri.startsWith("https://") ? AudioItem.TrackType.FILE
                        : entry[2] != null && entry[2].startsWith("-") ? AudioItem.TrackType.LIVE : AudioItem.TrackType.URL;
                // An empty title also falls back to the entry's title.
                String trackTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : entryTitle;
                playlist.items.add(new AudioItem(trackTitle, entryDescription, uri, type));
            }
        }

        private static InputStream openAsset(String folder, String file) throws IOException {
            if (appContext == null) {
                throw new IOException("No context to open asset " + file);
            }
            // A null or empty folder opens the file from the assets root.
            return appContext.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + file : file);
        }

        private static InputStream openUrl(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s each for connect and read, so an unresponsive server cannot block build()
            // without end.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }

        /** The stream's non-empty lines, trimmed; reading stops on cancel. */
        private List<String> readLines(InputStream in) throws IOException {
            ArrayList<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                // On cancel the lines read so far are returned, and build() then gives null.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Removes a byte order mark, which would otherwise stop "[playlist]" and
                    // "#EXTINF:" from matching at the start of a line.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                reader.close();
            }
            return lines;
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, in the app's files folder, and loads it
     * back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        /** May be set to CANCELLED from another thread; a cancelled load stops at its next step. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time (ms) the loaded file was saved. */
        public long timestamp;
        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader for save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the saved file; throws FileNotFoundException if there is none. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before load() reads nothing and returns without an error.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // state becomes FAILED before it is rethrown.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // A cancel during reading drops the text without parsing it.
            if (!moveTo(LoaderState.PARSING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp, items array or mode makes the whole load FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // The playlist is kept even if a cancel came during parsing. The state then stays
                // CANCELLED.
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                // Parse errors are not thrown, so callers must check hasFailed().
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist read by load(). */
        public Playlist createPlaylist(Context context) {
            // null until a load has parsed a file; the context is not used.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Sets the state directly, so save() ignores CANCELLED.
            state = LoaderState.SAVING;
            try {
                // Needs the constructor that takes a playlist. With the no-argument loader,
                // playlist is null here.
                JSONObject json = toJson(playlist);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped, so callers handle IOException only.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Moves on to the next state unless the load was cancelled. */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value leaves the key out, and fromJson's optString(..., null) reads that back
            // as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("location", playlist.location);
            json.put("creator", playlist.creator);
            json.put("image", playlist.image);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            // Neither the current track nor the shuffle order is saved. A loaded list starts with
            // no current track and shuffles anew.
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("uri", item.uri);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // The token is what AudioItem.TrackType.fromToken reads back in fromJson.
                itemJson.put("type", item.streamType.token);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.location = json.optString("location", null);
            playlist.creator = json.optString("creator", null);
            playlist.image = json.optString("image", null);
            // The names must match the enum constants that toJson wrote. valueOf rejects any other
            // name with IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("title", null), itemJson.optString("description", null),
                        itemJson.optString("uri", null), AudioItem.TrackType.fromToken(itemJson.optString("type", null)));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
