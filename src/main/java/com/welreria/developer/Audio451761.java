/*
 * Shows one audio playlist in a RecyclerView with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives AudioService by sending it action intents through
 * startService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes all of that, so service calls here allow for a null or
 * unbound service. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by Audio451761_PlaylistManager, whose broadcasts swap in the new Playlist,
 * merge it into the service and rebind the adapter. Shuffle and repeat modes are stored in shared
 * preferences and copied into both the activity's and the service's playlist.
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

import com.welreria.developer.CacheItem.CacheState;
import com.welreria.developer.Playlist.AdvanceReason;
import com.welreria.developer.Playlist.LoadMode;
import com.welreria.developer.Playlist.RepeatMode;
import com.welreria.developer.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the transport buttons and to the adapter's row clicks and row context
 * menus. Row context items carry the row position as their item id and the action as their group
 * id, and onContextItemSelected decodes both.
 */
public class Audio451761 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Resolved once in onCreate while it is still -1. The share paths use it to build fallback
     * text from the app label when no track text is available.
     */
    int appLabelId = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
     * same number is used as the runtime-permission request code, so onRequestPermissionsResult
     * can turn the code back into a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row that the pending sound request applies to. It is set and cleared together with
     * pendingPermissionRequest, so the pair stays consistent across the settings-screen and
     * permission-dialog round trips.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * and the receivers compare it with the no_track string to decide whether a fresh title may
     * overwrite it. It is saved and restored across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Color for the main transport icons and the title and time texts. applyThemeColors recomputes
     * it from the toolbar theme or from the toolbar swatch.
     */
    private int iconColor = -536870913;
    /**
     * Dimmer color for the shuffle and repeat indicators in their off state. applyThemeColors
     * derives it from iconColor, so it has to be set after iconColor.
     */
    private int iconTint = -536870913;
    /**
     * With these initial values the ringtone, notification and alarm entries are left out of the
     * row context menu. onContextItemSelected also ignores those groups unless the matching flag
     * is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-row share entry (group 4). shareMenuEnabled separately decides whether the
     * toolbar share action is kept and pinned.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink: each blinker tick shows or hides the current-time label according
     * to this flag, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so runnables that worker callbacks post here run on the
     * activity's thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Service instance taken from the binder in onServiceConnected. It is nulled only in
     * onDestroy, so after onStop it can still point at a service that is no longer bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio451761.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call in flight. onStart checks both flags so it never binds twice, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart, so a refused bind leaves it false and is
     * tried again on the next start. The connection callback confirms it, and onStop clears it.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingCacheSession;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state: scroll offset plus the section texts. showTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them over
     * recreation. An empty or null section is hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a Parcelable, so a recreated activity
     * can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results arrive.
     */
    LoadTask currentTrackTask;
    /**
     * Stream URI whose metadata fetch last returned no result. isNewFailedUrl compares against it
     * so the same stream is not fetched again. It is written from the load callback, hence
     * volatile.
     */
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or setupRecyclerAdapter first runs with both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of row 0 when no specific row is set. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu. It is null until the menu is created, and stays null
     * when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * replays it. Saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action is kept in the options menu. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton pauseButton;
    private Toast toast;
    private ImageButton playButton;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's playlist and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. The result may be null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and buttons reflect the service even
            // if the reconciliation below changes nothing.
            updateControls();

            if (audioService != null) {
                // Restarts the time-label blink when the service is paused on this playlist,
                // matching what a Paused broadcast would do.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this one. Every time the
                // service's playlist is set here, auto-play is turned off and playbackCounter is
                // reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackCounter = 0;
                    audioService.setAutoPlayEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playbackCounter = 0;
                    audioService.setAutoPlayEnabled(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs once. A specific row from the intent wins over the row-0 request,
                // and both flags are cleared so setupRecyclerAdapter does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators come from stored preferences, not from the service, so they show the
            // user's last choice.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switches the cache service to the shared store and folds this screen's own store
            // into it before the sync task reads any entries.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio451761_cache.dat");
            // Reconciliation starts only once the cache service is available. onStop cancels the
            // task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio451761.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheSession = null;
        }
    };
    /**
     * Drives the pause blink: each tick alternates the current-time label between visible and
     * invisible. It is started when the player is paused on this playlist, and resetBlink stops it
     * and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second while it plays and mirrors it into the seek bar
     * and the time label. It stops rescheduling as soon as isPlaying is false, so after a pause
     * updateControls has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service reports no position. In that case progress is set
            // to -1 and the label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. With a title, the other fields are appended in brackets in
     * album, artist, year order; for example, title "Song", album "Live", artist "Band" and no
     * year give "Song (Live, Band)". Shareable items then get a space and their URI. Without a
     * title the URI is used alone. A null item, or an item with neither title nor URI, yields "".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String extra = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveExtra = extra != null && extra.length() > 0;
                if (haveAlbum || haveArtist || haveExtra) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveExtra) {
                            title += ", " + extra;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveExtra) {
                            title += ", " + extra;
                        }
                    } else if (haveExtra) {
                        title += extra;
                    }
                    title += ")";
                }
                // Only shareable items expose their URI in the shared text.
                if (item.isShareable()) {
                    nowPlaying = title;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Wraps the result in listening_to unless it is empty, so that callers fall back to the
        // app label.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Second step of setting a sound, run once WRITE_SETTINGS is known to be granted. If storage
     * permission is already held, it sets the sound at once. Otherwise it asks for the permission,
     * through a rationale dialog first when the platform advises one. The type also serves as the
     * request code, so the result callback knows which sound to set.
     */
    private void saveTrackWithPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog keeps the pending pair until OK, where the system prompt takes
            // over. The negative button, any other button and cancelling all clear the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissionsList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio451761.this,
                                        permissionsList,
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                String[] permissionsList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionsList, type);
            }
        } else {
            // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm.
            // Any other type does nothing, but the pending pair is still cleared.
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON copy if it is no older than
     * maxAgeMilliSecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver turns the latter into expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.welreria.developer.Audio451761.PlaylistManager.action.LOAD", null,
                this, Audio451761_PlaylistManager.class);
        playlistIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME",
                "Audio451761_playlist.json");
        playlistIntent.putExtra("com.welreria.developer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Called from the fetch callbacks with the item and its metadata result, which is null or
     * empty when nothing was found. The work is posted to the activity's handler, so the dialogs
     * are swapped on the activity thread: progress dialog 3 is removed and info dialog 2 is shown
     * with the new texts.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String streamStats = "";
                    // A stream result adds the current song under the item title, separated by a
                    // blank line, plus a block of lines for online status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (info != null && info != ResultItem.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        streamStats = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        streamStats += lineSeparator;
                        streamStats += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        streamStats += lineSeparator;
                        streamStats += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        streamStats += lineSeparator;
                        streamStats += getString(R.string.metadata_max_listeners, info.maxListeners);
                        streamStats += lineSeparator;
                        streamStats += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = streamStats;
                    // Artist, album and year are blanked for every result, so those sections stay
                    // hidden; the description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new track's info starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, which may be separate
     * objects. When the two share one order, only the first is shuffled, so the order is not
     * scrambled twice; a service playlist with its own order is shuffled separately. The mode is
     * then persisted and, if a message is given, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean doShuffle;
                if (playlist == null) {
                    doShuffle = true;
                } else {
                    doShuffle = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after already reads
                // the new value.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the full icon color. SEQUENTIAL resets the
     * drawable and uses the dimmer tint. Any other mode also gets the tint, but returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = iconColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, updates the indicator,
     * persists the mode name under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat-one or the plain repeat drawable. The color filter applied at the end is
     * iconColor for ONE_TRACK and ALL_TRACKS and iconTint for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getThemeColor(this,
                            R.attr.colorPrimary));
                    color = iconColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the service holds this playlist, so playback started from another list still shows play
     * here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean canPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from the last failed URL. A null url yields false, so
     * such items skip the network fetch.
     */
    private boolean isNewFailedUrl(String url) {
        if (url == null) {
            return false;
        }
        return !url.equals(lastFailedUrl);
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. After the user confirms, it
     * opens the system settings screen for this package with request code 50, and onActivityResult
     * continues to the storage step. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welreria.developer"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service without losing the service's
     * place. If the service holds the same list as a different object, the current index is
     * recomputed: the service's own index is kept if it still points at the playing item;
     * otherwise the playing item is searched for in the new list, first as an item and then by
     * URI. The service's player state is copied across, and the new list is set on the service
     * even when the service had none.
     */
    private void mergePlaylist(Playlist playlistToMerge) {
        if (audioService != null && playlistToMerge != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A list that is not the same playlist is not merged; the service keeps
                    // playing its own list.
                    boolean canMerge = servicePlaylist.isSamePlaylist(playlistToMerge);
                    if (!canMerge) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, the service index is 3 but after a reorder row 3 is not the
                    // playing track. The playing item is then looked up; if it is found at 5, the
                    // new list's index becomes 5. If it is not found, the result is -1 and the new
                    // list's index is left untouched.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem myItem = audioService.getCurrentItem();
                        if (myItem != null) {
                            currentIndex = playlistToMerge.indexOf(myItem);
                            if (currentIndex == -1) {
                                currentIndex = playlistToMerge.indexOf(myItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlistToMerge.isValidIndex(currentIndex)) {
                        playlistToMerge.setCurrentIndex(currentIndex);
                    }
                }
                playlistToMerge.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistToMerge);
            audioService.playbackCounter = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the message instead of queueing
     * several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the transport controls. A toolbarColor of -1 means there is no swatch: the icon color
     * becomes the contrast color of the toolbar theme, or stays as it was if the theme attribute
     * is unset. iconTint is then derived from iconColor as the theme's secondary text color, so
     * the order of these steps matters.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                iconColor = ThemeAttrs.getContrastColor(ThemeAttrs.getThemedContext(this, themeAttr));
            }
        } else {
            iconColor = toolbarColor;
        }

        iconTint = iconColor;
        int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            iconTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeAttr), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Runs checks before handing the work to SetRingtoneService, each with its own long toast:
     * external storage mounted, a playlist present, a valid row, a non-live item, and for
     * ringtones a device with telephony. The service receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setTrackAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    // Only allow ringtones on devices with telephony.
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welreria.developer.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the row, hands the whole playlist to the service and starts playback of that index.
     * Nothing happens while the service is not connected or when the adapter has no item at that
     * index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so recyclerView must already exist when this runs.
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackCounter = 0;
                audioService.setAutoPlayEnabled(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.welreria.developer.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);
                // Dropping the cached title view makes updateControls fetch the now-playing text
                // again, because it treats a null view as a stale title.
                titleView = null;

                // Starting the service by intent does not give this activity a reference to it, so
                // binding is requested when not yet bound and the controls can follow playback.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }

            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Localised name used in toasts. Any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text first, so it survives a missing view and recreation. The view is looked up
     * once and cached until onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The builder is handed
     * over through a static setter before the intent is sent, because the intent carries only
     * resource ids and flags; the manager expands the list, saves the JSON and answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast. The refresh spinner runs until one of these
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welreria.developer.Audio451761.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio451761_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio451761/playlist_878365_634419_451761";
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();

        Audio451761_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451761_track_files);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451761_track_titles);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451761_track_descriptions);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451761_track_types);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", "Audio451761_playlist.json");
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll row and runs any pending auto-play. Without recyclerView it
     * returns at once.
     */
    private void setupRecyclerAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio451761));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            // listIndex is written by savePlaylistPosition; 0 is used when nothing was saved.
            int itemIndex = playlistPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Auto-play interrupts only a service that is buffering, or paused on another list. For
        // example, autoPlayTrack 2 while the service plays this same list leaves playback alone.
        // Either way the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in this named file, separate from the per-activity file that
     * getPreferences returns for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welreria.developer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws on an unknown name.
     * The playlist and service fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible (an empty list, for
     * example), plus the playlist's player state and current index. Runs on pause and before a
     * refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when a connected service holds the same list as this one. Control updates and all
     * AudioServiceReceiver events depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Below API level M there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh action view as a spinner. Before the menu exists the request is
     * remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu, so a later menu creation does not start a stale
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, seeking is enabled; if a track is loaded, max is set to the duration,
     * position and total are shown, and progressUpdater starts while playing. Otherwise everything
     * resets to "0:00", the no_track title and the play button.
     */
    private void updateControls() {

        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when there is no cached view, or the text is
                    // missing or is the no_track placeholder, so an error or song title set by a
                    // broadcast is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while this playlist is the one playing, but
                // the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            String currentTime = TimeFormatter.format(position);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String text = "0:00";
                setCurrentTime(text);
                setTotalTime(text);

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Hands the playlist to the manager through its static holder, then asks it to write the JSON
     * file. The holder must be set first because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welreria.developer.Audio451761.PlaylistManager.action.SAVE", null,
                this, Audio451761_PlaylistManager.class);
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", "Audio451761_playlist.json");
        Audio451761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and shows the time label, but only when the label has already been found.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play hands this playlist to the service and plays its current
     * row, or row 0 without a playlist. Prev and next go to the service only when it plays this
     * list; otherwise they move the local selection and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackCounter = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welreria.developer.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as service actions and do nothing while the service is
                // not connected.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastMessage);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastMessage);
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                }

            }
        }
    }

    /**
     * Negative positions are ignored; any other row plays at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row, which onContextItemSelected reads back. An invalid row adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also requires telephony, matching the check in setTrackAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored and the grant
     * is checked directly: if granted, the storage step continues with the saved type and row;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes row context actions: the item id is the playlist row and the group id is the action.
     * Handled groups that fail their checks still break to return true, so only unknown groups or
     * an id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != -1) {

            Intent intent = null;
            AudioItem audioItem = null;

            // Groups 1-4: set as sound / share, 6: track info, 11-19: cache and playback actions.
            switch (item.getGroupId()) {
                // The set-as actions go through WRITE_SETTINGS first when it is missing, then
                // through the storage permission. Both paths consume the event.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, i);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, i);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, i);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, i);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, i);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, i);
                            return true;
                        }
                    }

                    break;
                // Shares the formatted text for the row, falling back to "listening to" plus the
                // app label when the item yields no text.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(i);
                            if (playlistItem != null) {
                                String nowPlaying = formatNowPlaying(playlistItem);
                                if (nowPlaying.length() == 0) {
                                    String appInfo = AppLabels.getAppLabel(this, appLabelId);
                                    nowPlaying = getString(R.string.listening_to, appInfo);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the metadata fetch.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Both groups play the row immediately.
                case 14:
                case 15:
                    playTrackAt(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop apply only when the row is the service's current track on this
                // same list.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentTrack(i)) {
                            audioService.playbackCounter = 0;
                            audioService.setAutoPlayEnabled(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentTrack(i)) {
                            audioService.playbackCounter = 0;
                            audioService.setAutoPlayEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Rewinds a row. The current track is sought to 0 in the service, and the stored
                // cache position is reset for any row while the cache service is bound. The rows
                // are redrawn when either of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean needRefresh;
                        if (samePlaylist && playlist.isCurrentTrack(i)) {
                            audioService.playbackCounter = 0;
                            audioService.setAutoPlayEnabled(false);
                            audioService.seekTo(0);
                            needRefresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(i), 0);
                            }
                        } else {
                            needRefresh = false;
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(i), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Download and then play. A play intent for this row is wrapped in a PendingIntent
                // and handed to the cache service as its auto-play intent. It also carries a
                // PendingIntent that loads this playlist's JSON.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            int playCookie = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.welreria.developer.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.welreria.developer.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio451761_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.welreria.developer.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio451761_PlaylistManager.createLoadIntent(this,
                                    "Audio451761_playlist.json");
                            // Each PendingIntent gets a fresh IdGenerator request code. Intents
                            // that differ only in extras would otherwise match and share one
                            // PendingIntent.
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent pendingIntent = PendingIntent.getService(this, playCookie, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // auto-play data.
                                if (audioCacheService != null) {
                                    String downloadUri = audioItem.uri;
                                    boolean wait = false;
                                    boolean forAutoPlay = true;
                                    audioCacheService.enqueueDownloadWithIntent(downloadUri, wait, forAutoPlay, pendingIntent);
                                } else {
                                    Intent downloadIntentLocal = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntentLocal.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                                    downloadIntentLocal.putExtra("com.welreria.developer.extra.AUTOPLAY", true);
                                    downloadIntentLocal.putExtra("com.welreria.developer.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntentLocal);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Download only, without auto-play. Live and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntentLocal = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntentLocal.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                                downloadIntentLocal.putExtra("com.welreria.developer.extra.AUTOPLAY", false);
                                startService(downloadIntentLocal);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the event is still consumed.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Deletes the cached copy, either through the bound service or by a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent downloadIntentLocal = new Intent("com.welreria.developer.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntentLocal.putExtra("com.welreria.developer.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntentLocal);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains a playlist. If the manager
     * is not already loading, expandable playlists are loaded from the saved JSON and others are
     * built from resource arrays at once. If a load is in progress, its broadcast supplies the
     * playlist later, and only the refresh state is restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451761_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                // Hide the controls if inflation failed.
                musicControls.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getAppLabelId(this);
        }


        boolean fetchTrackInfo = false;
        // Restores dialog and title state. A saved pendingTrackItem means a fetch was interrupted;
        // it restarts when dialog 3 is prepared again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher asked for no specific row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio451761_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio451761_track_types, R.array.Audio451761_track_files);
            // Expandable playlists come from the manager, and the refresh action is kept for them.
            if (playlistExpandable) {
                needRefresh = true;
            }
            if (playlistExpandable) {
                // A saved playlist up to one day old is reused.
                long maxAgeMilliSecs = (showingTrackInfo || fetchTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio451761/playlist_878365_634419_451761";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio451761_track_files,
                        R.array.Audio451761_track_titles,
                        R.array.Audio451761_track_descriptions,
                        R.array.Audio451761_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                // Built synchronously, so the adapter can be set up now. Auto-play waits for the
                // service if it is not yet connected.
                playlist = resourceExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // Only a fresh start decides expandability here; a recreated activity has already
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio451761_track_types,
                        R.array.Audio451761_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio451761_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info in trackInfoView, which onPrepareDialog fills; 3 is the
     * indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener);
                return builder.create();

            case 3:
                final ProgressDialog getInfoDialog = new ProgressDialog(this);
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                // Cancelling abandons the fetch. The task is cancelled with interruption, and the
                // dialog is removed so the next showDialog(3) builds and prepares a new one.
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return getInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is pinned to the bar with its icon. Refresh is kept only when
     * needRefresh is set, and a spinner requested earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to a base-class overload with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items change the mode but leave handled false, so the superclass also sees them.
     * The repeat items act only when there is a playlist. Share prefers the service's now-playing
     * text plus a shareable URI, then this playlist's current item, then the app label. Refresh
     * stores the scroll row before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String str = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (str.length() > 0) {
                            str += " ";
                        }
                        str += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int playlistPosition = playlist.getCurrentIndex();
                    if (playlistPosition != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        str = formatNowPlaying(audioItem);
                    }
                }
                // For example, with an idle service and no current row, the text becomes
                // "listening to" with the app label.
                if (str.length() == 0) {
                    String appInfo = AppLabels.getAppLabel(this, appLabelId);
                    str = getString(R.string.listening_to, appInfo);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        boolean result;
        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
            if (result) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Saves the scroll row on every pause, so setupRecyclerAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title and shows or hides
     * each section depending on whether its text is empty. For dialog 3 it starts the fetch for
     * pendingTrackItem: HTML stats for live streams whose URI has not failed before, and file tags
     * for assets or local files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    String trackTitle;
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    trackInfoTextView.setText(trackTitle);
                }

                View sectionHeading;
                View sectionLine;
                TextView sectionTextView;

                sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                sectionLine = trackInfoView.findViewById(R.id.artist_line);
                sectionTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoArtist);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionLine = trackInfoView.findViewById(R.id.album_line);
                sectionTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoAlbum);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                sectionLine = trackInfoView.findViewById(R.id.year_line);
                sectionTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoYear);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoShoutcast);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                sectionLine = trackInfoView.findViewById(R.id.description_line);
                sectionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setText(trackInfoDescription);
                        sectionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {

                // Streams that already failed skip the network and show the bare title at once.
                if (item.streamType.isLive()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackItem = item;

                        LoadTask.LoadListener loadListener = new LoadTask.LoadListener() {
                            @Override
                            public final void onLoadFinished(ResultItem info) {
                                if (info == null) {
                                    lastFailedUrl = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };

                        HtmlFetchTask htmlTask = new HtmlFetchTask(loadListener);
                        currentTrackTask = htmlTask;
                        htmlTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ResultItem.empty());
                } else {

                    pendingTrackItem = item;

                    // The tag values read from the file are not used; the dialog gets the playlist
                    // title and description with an empty result.
                    TrackInfoListener loadListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            currentTrackTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                final ResultItem myInfo = ResultItem.empty();
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, myInfo);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the app's assets, prefixed with the playlist
                    // folder when it is set. If the file cannot be opened, the spinner is removed
                    // and unable_to_open_file is shown.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        currentTrackTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            // A dialog restored after a turn is prepared before the playlist is
                            // loaded again: the manager still holds it.
                            Playlist source = (playlist != null) ? playlist : Audio451761_PlaylistManager.getCurrentPlaylist();
                            String assetPath = (source != null) ? source.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetPath += "/";
                                itemUri = assetPath + itemUri;
                            }
                            assetTask.execute(getAssets().openFd(itemUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio451761.this, R.string.unable_to_open_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalFileInfoTask localFileTask = new LocalFileInfoTask(loadListener);
                        currentTrackTask = localFileTask;
                        localFileTask.execute(item.uri);
                    }
                }
            } else {
                // When the dialog is shown without an item, the spinner is removed on the next
                // loop and an error toast appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio451761.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by saveTrackWithPermission. A grant sets
     * that sound for the saved row. Denial or any other code leaves the sound unchanged, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        boolean granted;
        int type;
        int trackIndex;
        switch (requestCode) {
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    trackIndex = pendingTrackIndex;
                    setTrackAs(trackIndex, type);
                }
                break;
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    trackIndex = pendingTrackIndex;
                    setTrackAs(trackIndex, type);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    type = RingtoneManager.TYPE_ALARM;
                    trackIndex = pendingTrackIndex;
                    setTrackAs(trackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status picks the next step: EXPANDED
     * runs the expansion again, and SAVED reloads a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio451761_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog scroll is read from the live view only while
     * dialog 2 is shown; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and the cache service, and registers the three
     * local receivers, each guarded so repeated starts do not register twice. updateControls then
     * redraws from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.welreria.developer.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Keeps bindService's return value, so a refused bind leaves cacheBound false and is
            // tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welreria.developer.broadcast.STATE_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.POSITION_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.TRACK_CHANGED");
            filter.addAction("com.welreria.developer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welreria.developer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welreria.developer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welreria.developer.Audio451761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync task, unbinds both services, unregisters the receivers, and drops cached views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio451761_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the icon colors are reapplied
     * from the primary text color in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryContentTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryContentTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the files on disk in the background and, when the audio
     * service is connected, with what it is playing. It returns whether any record changed, and
     * onPostExecute then redraws the rows. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio451761 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Without available storage no cached file counts as present, so every downloaded
                // record for a playlist row is cleared.
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against an empty item
                    // instead of the service's current item.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlayingCurrent = playlistItem.sameTrackAs(currentItem);
                            boolean cachedFileExists;

                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded is kept only if its resolved
                                // cached file exists. For example, a file removed from storage
                                // clears the flag.
                                if (cacheItem.downloaded) {
                                    cachedFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String filePath = cacheItem.cachedPath;
                                        if (filePath != null && filePath.length() > 0) {
                                            filePath = activity.audioCacheService.getCachedPath(filePath);
                                            File file = new File(filePath);
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    cachedFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String filePath = cacheItem.cachedPath;
                                        if (filePath != null && filePath.length() > 0) {
                                            filePath = activity.audioCacheService.getCachedPath(filePath);
                                            File file = new File(filePath);
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    hasChanges = true;
                                }
                                CacheState myState = cacheItem.state;
                                // With auto-download on, queued entries are queued again in the
                                // service. Entries marked playing or streaming for a track that is
                                // not current are set to STOPPED.
                                if (downloadQueued && myState == CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if (myState == CacheState.PLAYING || myState == CacheState.STREAMING) {
                                    if (!playingCurrent || !isPlayingCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playingCurrent && isPlayingCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states are left
                    // untouched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean cachedFileExists;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    cachedFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String filePath = cacheItem.cachedPath;
                                        if (filePath != null && filePath.length() > 0) {
                                            filePath = activity.audioCacheService.getCachedPath(filePath);
                                            File file = new File(filePath);
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        hasChanges = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileExists = false;
                                    if (keepCached && activity.audioCacheService != null) {
                                        String filePath = cacheItem.cachedPath;
                                        if (filePath != null && filePath.length() > 0) {
                                            filePath = activity.audioCacheService.getCachedPath(filePath);
                                            File file = new File(filePath);
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    hasChanges = true;
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; a cancelled task does not redraw.
            boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives player broadcasts and ignores all of them unless the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welreria.developer.broadcast.STATE_CHANGED".equals(action)) {
                String lastState = intent.getStringExtra("com.welreria.developer.extra.STATE");
                intent.getIntExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(lastState);
                switch (playerState) {
                    // Stopped resets the bar. A real title is blanked, but the no_track
                    // placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button already, along with the now-playing text,
                    // and puts the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the time-label blink; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The rows are redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welreria.developer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welreria.developer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A text that arrives while the player is stopped
                // and a real title is showing is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.welreria.developer.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.welreria.developer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welreria.developer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                final String errorMessage = intent.getStringExtra("com.welreria.developer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welreria.developer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welreria.developer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager. A loaded or expanded playlist replaces this one and is merged into
     * the service, a missing saved copy triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist tempPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                // Whether the service was on the old list is decided before the swap. A service
                // with no playlist counts as yes, so it is handed the new list.
                boolean playingThis = audioService != null;
                if (audioService != null) {
                    Playlist audioServiceList = audioService.getPlaylist();
                    if (audioServiceList != null) {
                        playingThis = audioServiceList.isSamePlaylist(playlist);
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempPlaylist = Audio451761_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back at once.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackCounter = 0;
                    }
                    updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved copy, so the list is built from resources.
                expandPlaylist();
            } else if ("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist tempPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                boolean playingThis = audioService != null;
                if (audioService != null) {
                    Playlist audioServiceList = audioService.getPlaylist();
                    if (audioServiceList != null) {
                        playingThis = audioServiceList.isSamePlaylist(playlist);
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempPlaylist = Audio451761_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackCounter = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welreria.developer.Audio451761.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.welreria.developer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
