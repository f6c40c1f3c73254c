package com.welreria.developer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, files cached by AudioCacheService, or
 * URLs. Screens bind it and send it the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public static enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    // region Intent Actions
    private static final String ACTION_STEM = "com.welreria.developer.audio.action.";
    public static final String ACTION_START = ACTION_STEM + "START";
    public static final String ACTION_PLAY = ACTION_STEM + "PLAY";
    public static final String ACTION_PAUSE = ACTION_STEM + "PAUSE";
    public static final String ACTION_STOP = ACTION_STEM + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_STEM + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_STEM + "NEXT";
    public static final String ACTION_PAUSE_IF_PLAYING = ACTION_STEM + "PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = ACTION_STEM + "PLAY_IF_PAUSED";
    // endregion Intent Actions

    // region Extras
    public static final String EXTRA_TRACK_INDEX = "com.welreria.developer.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.welreria.developer.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.welreria.developer.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welreria.developer.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = "com.welreria.developer.extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = "com.welreria.developer.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.welreria.developer.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.welreria.developer.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.welreria.developer.extra.ERROR_MESSAGE";
    // endregion Extras

    // region Broadcasts
    private static final String BROADCAST_STEM = "com.welreria.developer.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_STEM + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_STEM + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_STEM + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_STEM + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_STEM + "ERROR";
    /**
     * Answers PAUSE_IF_PLAYING when playback was paused; {@link #EXTRA_AUDIO_ITEM} holds the paused item.
     */
    public static final String BROADCAST_PAUSED = BROADCAST_STEM + "PAUSED";
    // endregion Broadcasts

    /**
     * The running service, for the static callbacks that the playlist managers call from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Counts the tracks started since a screen last set it to 0.
     */
    public int playbackCounter;
    /**
     * The Handler is bound to the thread that creates the service. The static callbacks post to
     * it, so adoptPlaylist and reloadPendingPlaylist run there and not on the managers' worker
     * threads.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set only by onPrepared and cleared by releasePlayer. hasTrack relies on it before any call
     * to the player that needs a prepared source.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlayEnabled = true;
    // A PLAY from a finished download that came while the service had no playlist waits here for
    // the playlist its load intent brings.
    private boolean waitingForPlaylist;
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, or the first one.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference holds the AudioCacheService.
            // Until this runs, no cached copy is used and every URL streams.
            AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread after a LOAD. A service waiting for this
     * playlist adopts it and plays the track the waiting PLAY asked for.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // The volatile field is read once, so a concurrent onDestroy cannot clear it between the
        // null check and the post.
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loadedPlaylist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread after an EXPAND, with the expanded
     * playlist. A playlist that a waiting PLAY could not load has now been expanded, and the manager
     * saves it before it takes the next intent, so the service asks for it again. Otherwise the
     * expanded list reaches the service from the screen that asked for it (setPlaylist).
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = instance;
        if (service != null && expandedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.reloadPendingPlaylist(expandedPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // This is set last, so the static callbacks reach the service only after it can broadcast.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // This is cleared before teardown, so no new callback from a worker thread is posted to
        // the service from here on.
        instance = null;
        releasePlayer();
        setState(PlayerState.Stopped);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as an intent with no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Any PLAY undoes a previous setAutoPlayEnabled(false).
            this.autoPlayEnabled = true;
            // && binds tighter than ||. A load is needed when there is no playlist, or when an id
            // is given and differs from the current one. A PLAY without an id plays from the
            // playlist the service already has.
            if (loadIntent != null && (this.playlist == null || playlistId != null && !playlistId.equals(this.playlist.id))) {
                // The index belongs to a playlist the service does not have; it is loaded first.
                this.waitingForPlaylist = true;
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                this.pendingLoadIntent = loadIntent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, and nothing plays.
                    this.waitingForPlaylist = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf(startId) does not stop the service if a later start command has arrived.
            stopSelf(startId);
        } else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && this.playlist != null) {
            // advance and previous move the playlist's index before it is checked, so the old
            // index is kept for restoring.
            int previousIndex = this.playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action)) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                this.playlist.previous();
            }
            // Past either end of the list there is no track to move to; the current one stays.
            if (this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                play(this.playlist.getCurrentIndex());
            } else {
                this.playlist.setCurrentIndex(previousIndex);
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // A player that is preparing, paused or stopped is left as it is, and no
            // BROADCAST_PAUSED is sent.
            if (this.state == PlayerState.Playing) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, this.currentItem);
                this.broadcastManager.sendBroadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Only the item that was paused is resumed, compared by uri. A different item leaves
            // the player paused.
            if (this.state == PlayerState.Paused && AudioItem.isSameTrack(item, this.currentItem)) {
                resume();
            }
        }
        // The service is not restarted after the system kills it, so a waiting PLAY is lost with
        // it.
        return START_NOT_STICKY;
    }

    public PlayerState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replaces the playlist; the track being played keeps playing. A screen handing over its list
     * also ends any wait for a list to load.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.waitingForPlaylist = false;
    }

    /**
     * With false, the service starts no playback by itself (a PLAY waiting for its playlist) until
     * the next PLAY; a playing list still advances at the end of a track.
     */
    public void setAutoPlayEnabled(boolean enabled) {
        this.autoPlayEnabled = enabled;
    }

    public int getPosition() {
        // Both getters give -1 until the track is prepared.
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    /**
     * Whether a screen's launch auto-play may take the player over: nothing plays yet, or a track
     * is still being prepared.
     */
    public boolean isBuffering() {
        return this.state == PlayerState.Stopped || this.state == PlayerState.Preparing;
    }

    public boolean hasTrack() {
        return this.player != null && this.prepared;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            this.player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This is set even when the track was paused while preparing, so resume can start it
        // directly.
        this.prepared = true;
        if (this.state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist == null) {
            stop();
            return;
        }
        int previousIndex = this.playlist.getCurrentIndex();
        this.playlist.advance(Playlist.AdvanceReason.COMPLETED);
        int index = this.playlist.getCurrentIndex();
        // With repeat off, the end of the list is reached when there is no next index.
        if (!this.playlist.isValidIndex(index) || index == previousIndex && this.playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
            return;
        }
        // playIndex is used and not play: when repeat keeps the same index, play would see the
        // same track with state Playing and leave it alone, but playIndex restarts it from the
        // beginning.
        playIndex(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from calling onCompletion after the error, which would
        // otherwise advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        this.broadcastManager.sendBroadcast(intent);
    }

    private void adoptPlaylist(Playlist loadedPlaylist) {
        // The playlist is ignored unless a PLAY is waiting, auto-play is on, and the id matches. A
        // null pending id takes any loaded playlist.
        if (!this.waitingForPlaylist || !this.autoPlayEnabled
                || this.pendingPlaylistId != null && !this.pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }
        this.waitingForPlaylist = false;
        this.playlist = loadedPlaylist;
        play(this.pendingTrackIndex);
    }

    private void reloadPendingPlaylist(Playlist expandedPlaylist) {
        if (!this.waitingForPlaylist || this.pendingPlaylistId != null && !this.pendingPlaylistId.equals(expandedPlaylist.id)) {
            return;
        }
        try {
            // The same load intent is sent again. Its result arrives through onPlaylistLoaded.
            this.pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            this.waitingForPlaylist = false;
        }
    }

    /**
     * Plays the track at index, -1 meaning the playlist's current track (or the first one). The
     * track already loaded is resumed when paused and left alone when playing.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (index == -1) {
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track, while not stopped, is only re-selected and resumed if paused. It is
        // never restarted from the start.
        if (this.state != PlayerState.Stopped && AudioItem.isSameTrack(item, this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        AudioItem item = this.playlist.getItem(index);
        // The old player is released first, which also resets prepared and streaming. Its
        // callbacks cannot then act on the new track.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // This counts every start, including repeats of one track and tracks that then fail to
        // open.
        this.playbackCounter++;
        // An empty or null title falls back to the uri.
        this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // The asset path joins folder and uri. Example: folder "music" and uri "a.mp3"
                // give "music/a.mp3". openFd throws IOException for an asset stored compressed,
                // and the track then fails.
                AssetFileDescriptor descriptor = getAssets().openFd(this.playlist.folder + "/" + item.uri);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor may be closed once setDataSource has returned.
                descriptor.close();
            } else {
                // A downloaded copy is played instead of the network one when the cache has it.
                String cachedPath = getCachedFile(item.uri);
                // streaming is true only when the network URL is played.
                this.streaming = cachedPath == null;
                this.player.setDataSource(this.streaming ? item.uri : cachedPath);
            }
        } catch (IOException e) {
            // A track that does not open sends BROADCAST_ERROR and never sends TRACK_CHANGED.
            fail();
            return;
        }
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcastManager.sendBroadcast(text);
        // The state must be Preparing before prepareAsync, because onPrepared starts playback only
        // in that state. A pause in between turns it to Paused.
        setState(PlayerState.Preparing);
        this.player.prepareAsync();
    }

    /**
     * The absolute path of the cached copy of uri, or null when the cache service has no file for it.
     */
    private String getCachedFile(String uri) {
        // When the cache service is not bound or does not know the uri, the track streams.
        if (this.cacheService == null || !this.cacheService.isKnown(uri)) {
            return null;
        }
        CacheItem cacheItem = this.cacheService.getCacheItem(uri);
        if (cacheItem.cachedPath == null || cacheItem.cachedPath.length() == 0) {
            return null;
        }
        String path = this.cacheService.getCachedPath(cacheItem.cachedPath);
        // The record may name a file that is gone, for example when storage was unmounted. The
        // track then streams.
        return new File(path).exists() ? path : null;
    }

    private void pause() {
        // A stopped player is left as it is.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing) {
            // onPrepared does not start a track that was paused while it was being prepared.
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Resuming turns auto-play back on, like a PLAY.
        this.autoPlayEnabled = true;
        if (!this.prepared) {
            // Still being prepared: onPrepared starts it.
            setState(PlayerState.Preparing);
            return;
        }
        this.player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        // currentItem is cleared, so a later play of the same track starts it again and does not
        // take it as already loaded.
        this.currentItem = null;
        this.nowPlayingText = "";
        setState(PlayerState.Stopped);
    }

    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_open_file));
        this.broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // These are reset even when there was no player.
        this.prepared = false;
        this.streaming = false;
    }

    /**
     * Records the state on the playlist too, whose rows show it, and broadcasts it.
     */
    private void setState(PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // A playlist adopted later does not get the current state until the next change.
            this.playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        this.broadcastManager.sendBroadcast(intent);
    }
}
