/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track download state in step with a bound AudioCacheService.
 * The playlist is either built at once from track resource arrays or, when those need expanding,
 * loaded and expanded by the Audio451760_PlaylistManager service, whose results return as local
 * broadcasts and are installed by PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop saves, cancels the sync task, unbinds and unregisters. The
 * playlist field is shared state handed to the service on play, and the service's own copy
 * replaces it when both describe the same list. Shuffle and repeat modes live in app preferences,
 * which take priority over the modes stored in any playlist.
 */
package com.welreria.developer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and long presses from PlaylistAdapter come back here with a playlist index, and the
 * player control buttons wired in onCreate share the single onClick handler.
 */
public class Audio451760
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate; the
     * track info keys let an open or pending track info dialog be rebuilt after a configuration
     * change.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Managed dialog ids: showing DIALOG_GETTING_TRACK_INFO starts the metadata fetch in
     * onPrepareDialog, and the fetch result removes it and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each request code doubles as the sound type kept in permissionRequestCode, so
     * setSoundWithPermission and onRequestPermissionsResult map the same value to the matching
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches it and resumes
     * the stored sound request if the permission is now held.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu group ids.
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Each context menu entry is added with one of these values as its group id and the row index
     * as its item id, so onContextItemSelected switches on the group and reads the row back from
     * the item id.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * These download and playback groups are handled in onContextItemSelected, while
     * onCreateItemContextMenu adds only the track info, sound and share entries.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Playlist file name sent with every load, save and expand request to the manager service and
     * to createLoadIntent, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio451760_playlist.json";

    private static boolean firstRun = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it about the parent named
     * "material".
     */
    private static AndromoActivity.ParentChecker libraryHelper = new AndromoActivity.ParentChecker();

    /**
     * Receivers are non-null only between their registration in onStart and their unregistration
     * in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private Audio451760.AudioServiceReceiver audioServiceReceiver;
    private Audio451760.SetRingtoneReceiver ringtoneReceiver;
    private Audio451760.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Swatch color from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means the label id has not been looked up; onCreate fills it, and the share actions use
     * it for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Pending sound request: the sound type and the row index wait here across the permission
     * dialog or the system settings screen; -1 in either means nothing is pending, and each path
     * that ends a request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors, used until applyThemeColors replaces them in onCreate and again when a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True only after onServiceConnected; audioService can still be non-null when this is false,
     * because onServiceDisconnected clears just the flag.
     */
    private boolean serviceBound = false;
    /**
     * Holds the bindService result from onStart and is set true again on connection; onStop
     * unbinds the cache connection only when it is true.
     */
    private boolean cacheBound;
    /**
     * Marks a bindService call whose connection has not yet been confirmed, so onStart does not
     * bind twice and onStop still unbinds a pending bind.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the sound entries both when the context menu is built and when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the share entry of the row context menu; shareMenuVisible decides whether
     * the options menu keeps its share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved in instance
     * state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Flipped by titleBlinker on each tick to alternate the elapsed time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs and views from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, saved in instance state; several updates compare it with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Row to play once both the playlist and the service are ready, taken from the launch intent;
     * -1 means none, and it goes back to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder; playback commands still go through
            // startService intents built from its action names, while reads and settings use
            // direct calls on this reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are redrawn from the service now that its state can be read; the elapsed
            // time blinks again only when the service is paused on this screen's playlist.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            // Ensure the playlists of the activity and service are
            // in sync.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by ours; a service playlist
                // that isSamePlaylist as ours replaces our field so both sides hold one object; a
                // different list keeps playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Each hand-over in this callback resets playbackCounter and switches service
                    // auto play off.
                    audioService.playbackCounter = 0;
                    audioService.setAutoPlayEnabled(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps this field, the adapter and the
                        // service on one list, so index changes made by the service show up in the
                        // rows.
                        playlist = servicePlaylist;
                        audioService.playbackCounter = 0;
                        audioService.setAutoPlayEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto play runs after the sync, so the index addresses the list the service now
                // holds. For example, AutoPlayTrack 3 in the launch intent plays row 3 once, then
                // autoPlayTrack returns to -1 and autoPlayFirst is cleared so track 0 is not also
                // started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators read the preference-backed modes, not the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private AudioCacheApi cacheHandle;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Both cache file calls are made before the sync task is created, so the task starts
            // after them.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio451760_cache.dat");
            // A fresh task per connection; it reads this activity's fields from a background
            // thread and notifies the adapter only if it changed a cache record.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio451760.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * The stored preference wins; playlist and service modes are consulted only when no
     * preferences object is returned. With no saved value the default name OFF is parsed, so a
     * fresh install yields OFF, and a stored name that matches no constant makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * True when a service is held and its playlist isSamePlaylist as ours; false with no service,
     * no local playlist, or another screen's list playing. Broadcast handling and most control
     * updates are skipped when false, so another list's playback does not move this screen's
     * controls.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        result = (audioService != null) &&
                 (playlist != null) &&
                 playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Before Android M the system has no write settings check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system write
     * settings page for this app; the answer arrives in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Cancel, back, or the negative button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this application id.
                        intent.setData(Uri.parse("package:com.welreria.developer"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * When true, track 0 is played once the service and playlist are both ready; onCreate sets it
     * false, and it is cleared after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the platform asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the options menu keeps its refresh item; saved across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources must be expanded by the manager service; then the playlist
     * arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Shared state shown by the adapter and handed to the service on play; it stays null until a
     * load or expansion finishes, so callers check it first.
     */
    private Playlist playlist;

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing maxAgeMillis as the age limit: a
     * day in normal use, 0 when a track info dialog is being restored. The result comes later as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.welreria.developer.Audio451760.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio451760_PlaylistManager.class);
        loadIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welreria.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Dialog contents set by showTrackInfo or the tags listener right before showDialog, and saved
     * across configuration changes so the dialog can be redrawn.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it;
     * onSaveInstanceState saves the scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; saved as a parcelable so the fetch can restart after a
     * configuration change, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned no result; volatile because a task callback
     * may write it while the UI thread reads it.
     */
    volatile String lastFailedUrl;

    /**
     * Turns the audio service's local broadcasts into UI updates; each broadcast is ignored while
     * the service plays a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.welreria.developer.broadcast.STATE_CHANGED".equals(action)) {
                String typeStr = intent.getStringExtra("com.welreria.developer.extra.STATE");
                intent.getIntExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(typeStr)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and progress returns to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop drops the cached reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop blanks the title unless it is null or already shows the no-track
                        // text, so that placeholder stays visible.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi also restarts the one-second progress loop while
                        // playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the adapter is told to redraw all rows with the new
                // player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welreria.developer.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer feeds the seek bar and the time label, so it shares the unit of
                // getDuration, which sets the bar's maximum in refreshPlayerUi.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.welreria.developer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.welreria.developer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text arriving while stopped is
                // blanked when the title shows something other than no-track, matching the Stopped
                // case above.
                if (titleText == null || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            }
            else if ("com.welreria.developer.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welreria.developer.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title until the next title update.
                String message = intent.getStringExtra("com.welreria.developer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welreria.developer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welreria.developer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs the playlist that the manager service loaded or expanded into this activity, the
     * adapter and, when the service was idle or on the same list, the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // active is computed before playlist is replaced, so it compares the service with the
            // old list: the service receives the new list only if it had none or was on this
            // screen's playlist.
            if ("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update repeat mode and shuffle setting.
                boolean active = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) ||
                                  (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes from preferences override whatever the loaded file stored.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the playlist through a static holder rather than the
                // broadcast; a null result leaves the screen as it was.
                Playlist result = Audio451760_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // fixupPlaylist carries the service's current track and player state into the
                    // new object before the view shows it.
                    fixupPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expand branch below skips
                    // this because its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackCounter = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the track resources are expanded instead; refresh
                // progress shows until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update repeat mode and shuffle setting.
                boolean active = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) ||
                                  (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist result = Audio451760_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    fixupPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackCounter = 0;
                    }
                }
                // Progress is hidden even when no expanded playlist was returned.
                hideRefreshAction();
            }
            else if ("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welreria.developer.Audio451760.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding refresh progress; a status
                // string that names no PlaylistStatus makes valueOf throw.
                String statusStr = intent.getStringExtra("com.welreria.developer.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Lets a freshly loaded list continue where the service is. When the service holds a
         * different object that isSamePlaylist as result, the current index comes from the service
         * list, or, when that index does not point at the track the service is playing, from
         * looking up that track in result by item and then by URI. For example, with the service
         * at index 2 but playing a track that sits at 4 in result, result's current index becomes
         * 4. The player state is copied and result is handed to the service.
         */
        private void fixupPlaylist(Playlist result) {
            if ((audioService != null) && (result != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        // A service playing some other list is left alone and does not receive
                        // result.
                        if (!servicePlaylist.isSamePlaylist(result)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if ((index == -1) ||
                            (!AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = result.indexOf(item);
                                if (index == -1) {
                                    index = result.indexOf(item.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // A track not found keeps index -1, which isValidIndex rejects, so result
                        // keeps its own current index.
                        if (result.isValidIndex(index)) {
                            result.setCurrentIndex(index);
                        }
                    }
                    // Update play/pause state.
                    result.playerState = audioService.getState();
                }
                // Reached with no service playlist as well, so an idle service also receives
                // result.
                audioService.setPlaylist(result);
                audioService.playbackCounter = 0;
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist track with the files on disk and with what the
     * service is playing, off the UI thread. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads the playlist and both services through
         * it.
         */
        Audio451760 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Storage and auto download settings are read once per run, so a change made
                // mid-run applies from the next run.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playing state applies only when the service plays this playlist; otherwise
                    // AudioItem.empty() is compared, and sameTrackItem is used only together with
                    // playingPlaylist.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops when onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrackItem = audioItem.sameTrackAs(item);
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded loses the flag when storage is
                                    // unavailable or its file no longer exists.
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.cachedPath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.cachedPath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued track that is downloadable and
                                // not live is passed to enqueueDownload.
                                if ((autoDownloadEnabled) &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         ((!playingPlaylist) || (!sameTrackItem))) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a track that is neither playing nor
                            // paused hits continue and keeps its record.
                            if ((playingPlaylist) && (sameTrackItem)) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.cachedPath)) {
                                        // A downloaded record whose file exists needs no change,
                                        // so continue skips marking the run as changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.cachedPath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Read back as a Boolean in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (b.booleanValue()) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is needed; while null,
     * showRefreshAction just records the request.
     */
    private MenuItem refreshMenuItem;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed time view; resetTitleBlink stops the timer and makes the
            // view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lower-cases the fixed name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        String activityName = "Audio";
        activityName = activityName.toLowerCase();
        sb.append(activityName);
        sb.append("_event");
        return sb.toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451760_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks libraryHelper whether the parent named "material" can be reached from this
        // activity.
        boolean result = libraryHelper.isReachable(this, "material");
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = null;
        Resources res = getResources();
        // Parent class names come from the activity_000_classes string array resource.
        result = res.getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write settings result is handled here; the permission is read again through
        // canWriteSettings and resultCode is not consulted.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    // The stored sound type and row resume through setSoundWithPermission, which
                    // next checks storage permission.
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                // Still no permission, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents built from the service's own action names. Previous and
     * next go to the service only when it plays this playlist; otherwise they move the local
     * current index and redraw rows, and with no playlist they show an error toast. Shuffle
     * toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before play, so pressing play here moves
                // the service onto this list, starting at the local current index, or 0 with no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playbackCounter = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.welreria.developer.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example one
            // press from OFF sets ONE_TRACK and shows repeating_current_song.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451760_activity_title);

        // The control layout is inflated into the stub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
             stub.setLayoutResource(R.layout.music_controls);
             stub.setInflatedId(ViewStub.NO_ID);
             View inflated = stub.inflate();
             if (inflated == null) {
                 stub.setVisibility(View.GONE);
             }
        }

        // Buttons found here are cached in fields that updatePlayPauseButtons also fills lazily.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, as its methods are called without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getAppLabelId(this);
        }

        boolean unloadedPlaylist = false;
        // Restoring state: a saved pendingTrackItem means a track info fetch was under way, so
        // unloadedPlaylist forces the saved file to be reloaded with no age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            unloadedPlaylist = (pendingTrackItem != null);
            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent extra selects a track to play automatically.
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, no new request is sent; the running one answers the
        // receiver registered in onStart.
        if (!Audio451760_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded from the saved file asynchronously; others are built
            // at once from the four track resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio451760_track_types, R.array.Audio451760_track_files);
            if (playlistExpandable) {
                // The age limit is a day normally and 0 when a track info dialog is showing or
                // being fetched, for example after a rotation with the dialog open.
                needRefreshAction = true;
                // Playlist and list adapter will be set asynchronously.
                loadPlaylist((!showingTrackInfo) && (!unloadedPlaylist) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage key is used in expandPlaylist, so both paths build under one
                // key.
                expander.storageKey = "Audio451760/playlist_878365_634419_451760";

                Playlist.PlaylistExpander tracks = expander.withResources(this,
                                   R.array.Audio451760_track_files,
                                   R.array.Audio451760_track_titles,
                                   R.array.Audio451760_track_descriptions,
                                   R.array.Audio451760_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // With a load running, saved instance state already holds these flags, so only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio451760_track_types, R.array.Audio451760_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress, which waits for the options menu if
            // it is not created yet.
            if (Audio451760_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Collapses the refresh action view and cancels any request waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Before the menu exists the request is kept in startProgressWhenActionReady and replayed by
     * onCreateOptionsMenu; with the item present the action view expands at once and the request
     * is cleared.
     */
    private void showRefreshAction() {
        startProgressWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, scrolls to the saved
     * row, and may start pending auto play.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio451760);

            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePlaybackState; for example a saved
            // listIndex of 7 scrolls row 7 into view, and no saved value gives row 0.
            int index = prefs.getInt("listIndex", 0);
            // Set scroll position in recycler view
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play from here starts only when the service is buffering or paused on a different
        // list; the autoPlayTrack request is consumed either way. With no service yet,
        // onServiceConnected handles the request instead.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isBuffering() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isBuffering() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Seeds the manager's current playlist with one built from the storage key and modes, then
     * asks the manager to expand the four track resource arrays and save the result;
     * PLAYLIST_EXPANDED or ERROR follows, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welreria.developer.Audio451760.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio451760_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio451760/playlist_878365_634419_451760";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio451760_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451760_track_files);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451760_track_titles);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451760_track_descriptions);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451760_track_types);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is passed through setCurrentPlaylist rather than the intent, and the SAVE
     * request names PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welreria.developer.Audio451760.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio451760_PlaylistManager.class);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio451760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the local current index, hands the list to the service and asks it to play that index.
     * When the adapter has no item at the index or no service is held, only the local index
     * changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackCounter = 0;
                audioService.setAutoPlayEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.welreria.developer.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes refreshPlayerUi take the title from the
                // service again.
                titleView = null;

                // Without a binding the same play intent also binds the service, and the
                // connection callback redraws the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastFailedUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // none is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped: an expansion the manager already finished is run again, and a
        // saved playlist is reloaded with a one-day limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio451760_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stream type is re-read on every start.
        streamType = PodcastPreferences.getStreamType(this);
        // bindRequested blocks a second bind while the first waits for its callback.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.welreria.developer.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);
                intent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a bind that fails is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welreria.developer.broadcast.STATE_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.POSITION_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.TRACK_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio451760.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welreria.developer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welreria.developer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio451760.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welreria.developer.Audio451760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welreria.developer.Audio451760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio451760.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are drawn from whatever service reference is held now; onServiceConnected
        // redraws them once the binding completes.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row, player state and current track are written to preferences on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if ((playlistExpandable) && (!Audio451760_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop at the next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested also counts, so a bind still waiting for its callback is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls keep their background, and the text color still goes to
        // applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1, the primary color becomes the contrast color of the toolbar theme; any other value
     * is used as is. tintColor, used for inactive shuffle and repeat icons, is the theme's
     * secondary text color derived from primaryColor, or primaryColor when no toolbar theme
     * resolves. With -1 and no toolbar theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeAttrs.getContrastColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        }
        else {
            primaryColor = swatchColor;
        }
        tintColor = primaryColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is forced onto the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; progress requested earlier starts now that
        // the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;
        // Each time the menu opens, the submenu entries matching the current modes are checked.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(selId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        selId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(selId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll row and current track are saved before the playlist is expanded
                // again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                String title = "";
                // Share text comes from the service's now-playing text plus the track URI when
                // shareable; failing that from the local current item; and when still empty from
                // listening_to with the app label.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                title = getString(R.string.listening_to, title);
                            }
                            else {
                                title = "";
                            }
                        }
                        else {
                            title = "";
                        }
                    }
                    else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                                      AppLabels.getAppLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(actionIntent);
                }
                result = true;
                break;
            // The shuffle entries leave result false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries are handled only with a playlist; without one they fall through
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void startTitleBlink() {
        // Starts blinking the elapsed time; resetTitleBlink ends it.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetTitleBlink() {
        // Stops the blink and makes the time visible again; it does nothing before the time view
        // has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type; a grant sets the pending row as that sound. Pending
        // state is cleared afterwards whatever the outcome, including denial.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so such entries go straight to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Showing the progress dialog starts the fetch in onPrepareDialog, which reads
            // pendingTrackItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(itemId);
                    if (pendingItem != null) {
                        pendingItem.streamType.isLive();
                        pendingTrackItem = pendingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // With write settings permission the flow moves on to storage permission; without it
            // the user is first sent to system settings.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        String title = "";
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                                  AppLabels.getAppLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a pending play intent for this row that the cache service receives with the
            // download request; it carries the playlist id, the manager action prefix and a
            // pending load intent for PLAYLIST_FILENAME.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // an earlier one.
                        int reqCode = IdGenerator.next();
                        Playlist aPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.welreria.developer.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.welreria.developer.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                        if (aPlaylist != null) {
                            playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_ID",
                                                aPlaylist.id);
                        }
                        playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio451760_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.welreria.developer.extra.TITLE", title);
                        }
                        Intent loadIntent =
                            Audio451760_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownloadWithIntent(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                // With no bound cache service the download is requested through
                                // startService instead.
                                Intent intent = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welreria.developer.extra.AUTOPLAY", true);
                                intent.putExtra("com.welreria.developer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welreria.developer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.playbackCounter = 0;
                        audioService.setAutoPlayEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.playbackCounter = 0;
                        audioService.setAutoPlayEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_RESET_POSITION:
                // The current track in the service seeks to 0 and its stored position is cleared;
                // any other track only has its stored position cleared. Rows redraw only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.playbackCounter = 0;
                        audioService.setAutoPlayEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        }
                        result = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.welreria.developer.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True for a non-null value that differs from lastFailedUrl. Null is always false.
     */
    private boolean isNewFailedUrl(String uri) {
        return ((uri != null) && (!uri.equals(lastFailedUrl)));
    }

    /**
     * Resolves the stored name through the cache service and checks that the file exists; null,
     * empty name or no cache service gives false. Called from the sync task's background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) &&
               (fileName != null) &&
               (fileName.length() > 0) &&
               new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Ends a live stream fetch; the dialog work is posted to handler so it runs on the UI thread
     * whichever thread calls. A non-empty result adds the song title under the item title and a
     * block of listener and bitrate lines; a null or empty result shows only the item title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    if ((info != null) && (info != ResultItem.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example item "Radio" with song "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast =
                            getString((info.streamStatus != 0) ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline) +
                                      lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners),
                                      Integer.valueOf(info.uniqueListeners)) +
                                      lineSeparator +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                      lineSeparator +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                      lineSeparator +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Live streams get no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, which is shuffled only when sharesOrderWith says it does not share order with
     * ours. Turning shuffle off sets the mode without reordering. The mode is committed under
     * PLAYLIST_MODE and a toast shows when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!aPlaylist.sharesOrderWith(playlist)) {
                        aPlaylist.shuffle();
                    }
                }
                else {
                    aPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint color; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = null;

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service and local playlist, redraws the indicator and commits REPEAT_MODE, so
     * getRepeatMode returns the new mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Pause shows only when asked for and the service plays this playlist; otherwise play shows.
     * For example true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        if ((visible) && (isPlayingPlaylist())) {
            visible = true;
        }
        else {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((visible) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for ringtones; the first failure shows a toast. On success
     * SetRingtoneService gets the item, playlist folder and RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    boolean okay = true;

                    if (item.streamType.isLive()) {
                        okay = false;
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) &&
                             (type == RingtoneManager.TYPE_RINGTONE)) {
                            okay = false;
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                    }

                    if (okay) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.welreria.developer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request. Without storage permission it shows a rationale first when the
     * platform advises one, requests permission with the sound type as request code and returns,
     * leaving the pending state for onRequestPermissionsResult. With permission it maps the type
     * to a RingtoneManager constant, sets the sound and clears the pending state.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                              != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog,
                                                                int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  ActivityCompat.requestPermissions(Audio451760.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          permissionRequestCode);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  permissionRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        else {
            // A type other than the three request codes sets nothing and only clears the pending
            // state.
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves to this activity's own preferences from getPreferences, apart from the app file
     * holding the modes; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int index = -1;
        if (layoutManager != null) {
            // Update scroll position
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is saved instead.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Fixed-name preferences file holding REPEAT_MODE and PLAYLIST_MODE, unlike getPreferences
     * whose file follows the activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.welreria.developer.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Looks up the seek bar again and fills the controls from the service when it plays this
     * playlist; otherwise resets them to the no-track state and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int dur = audioService.getDuration();
                    seekBar.setMax(dur);
                    // The title is replaced only when no title view is cached or the title is null
                    // or no-track, so an error message already shown stays.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the total label; -1 shows 0:00.
                    dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing, and each run reposts itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        // Call the update every 1 second.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list;
                        // setProgress calls from code report fromUser false and do not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by BUTTON_POSITIVE and BUTTON_NEGATIVE;
     * back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        AlertDialog dialog = builder.
        setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).
        create();
        dialog.show();
    }

    /**
     * Empty or null text is ignored; the one Toast is created on first use.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds "title (name, artist, year) url", leaving out empty parts. For example, title "Song"
     * with artist "Band" and year "1999" gives "Song (Band, 1999)". An item with no title uses its
     * URI. The whole string, unless empty, is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem playlistItem) {
        String result = "";
        String trackInfo = "";
        String title = (playlistItem != null) ? playlistItem.title : "";
        if ((title != null) && (title.length() > 0)) {
            result = title;
            String name = playlistItem.album;
            String artist = playlistItem.artist;
            String year = playlistItem.year;
            boolean hasName = (name != null) && (name.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // For example album "Live" with year "1999" and no artist gives " (Live, 1999)".
            if ((hasName) || (hasArtist) || (hasYear)) {
                trackInfo = " (";
                if (hasName) {
                    trackInfo += name;
                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasArtist) {
                    trackInfo += artist;
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
                result += trackInfo;
            }

            if (playlistItem.isShareable()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += playlistItem.uri;
            }
        }
        else {
            title = (playlistItem != null) ? playlistItem.uri : "";
            if ((title != null) && (title.length() > 0)) {
                result = playlistItem.uri;
            }
        }

        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Views are looked up lazily and cached; onStop clears titleView and seekBar so the next call
     * finds them again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so saved state still keeps
        // the text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Runs through the seek bar's postDelayed, updates once, and reposts itself only while
     * playing, so it stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call the update every 1 second.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Managed dialogs are created once per id and prepared again on each show until removeDialog,
     * which is why the fetch progress dialog is removed after every fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next request creates
                // a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            }
            case DIALOG_TRACK_INFO : {
                // Inflated here and filled in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog,
                                                 int which) {
                           showingTrackInfo = false;
                       }
                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }
               });
               result = dialog.create();
               break;
           }
           default:
           result = super.onCreateDialog(id);
           break;
       }
       return result;
    }

    /**
     * For track info, each section is shown only when its text is non-empty, and the scroll
     * position is restored after layout. For the progress dialog, a task matched to the item type
     * is started. Live streams are fetched only when the URI differs from lastFailedUrl.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo; each section's heading, rule line and text are
            // shown or hidden together.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv =
                    trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    boolean hasTitleText = (title != null) && (title.length() > 0);
                    if (hasTitleText) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
                    trackInfoView.findViewById(R.id.artist_text);
                boolean valid = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (valid) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                valid = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (valid) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                valid = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (valid) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                    trackInfoView.findViewById(R.id.shoutcast_text);
                valid = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (valid) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                valid = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (valid) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A pending item selects the fetcher: live streams use HtmlFetchTask, assets use
            // AssetInfoTask through a file descriptor, and other items use LocalFileInfoTask by
            // URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new LoadTask.LoadListener() {
                            @Override
                            public void onLoadFinished(ResultItem info) {
                                // A failed fetch is remembered so the next request for this stream skips it.
                                if (info == null) {
                                    lastFailedUrl = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose last fetch failed opens the dialog at once with an empty
                    // result.
                    showTrackInfo(item, ResultItem.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener tagsListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist,
                                             final String album, final String year) {
                        // The fetch is marked finished before the dialog swap is posted to the UI
                        // thread.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty tag title falls back to the item title.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagsListener);
                    trackInfoTask = task;
                    try {
                        AssetManager assetMgr = getAssets();
                        String assetName = item.uri;
                        // A dialog restored after a turn is prepared before the playlist is
                        // loaded again: the manager still holds it.
                        Playlist source = (playlist != null) ? playlist : Audio451760_PlaylistManager.getCurrentPlaylist();
                        String playlistFolder = (source != null) ? source.folder : null;
                        // For example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                            assetName = playlistFolder + "/" + assetName;
                        }
                        AssetFileDescriptor fd = assetMgr.openFd(assetName);
                        task.execute(new AssetFileDescriptor[]{fd});
                        return;
                    }
                    catch (IOException e) {
                        // An unreadable asset removes the progress dialog and shows no info
                        // dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalFileInfoTask task = new LocalFileInfoTask(tagsListener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) return;
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are built only for a valid row; track info needs an item, and the ringtone entry
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO,
                         itemIndex,
                         Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(MENU_RINGTONE,
                         itemIndex,
                         Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND,
                         itemIndex,
                         Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND,
                         itemIndex,
                         Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE,
                         itemIndex,
                         Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it with the primary color; other modes
     * reset the icon and use the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
