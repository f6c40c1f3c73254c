/*
 * Runs a screen that lists the tracks of one playlist and drives a bound playback service and a
 * bound audio cache service from it. The playlist is built straight from resource arrays, or, when
 * those describe expandable sources, by a playlist manager service that loads, expands and saves
 * it and answers with local broadcasts; each new playlist is then reconciled with the playlist the
 * playback service already holds. Player state, position and now-playing text arrive by broadcast
 * and drive the seek bar, the play and pause buttons, the blinking time label and the list. A
 * per-track context menu offers track info, ringtone, notification and alarm sounds, sharing and
 * cache actions; the sound actions pass through the write-settings and storage permission steps,
 * with a pending request code and track index carried between them. Services are bound and
 * receivers registered in onStart and released in onStop, so code touching audioService or
 * cacheService must allow for null.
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

public class Audio451759
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached under the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour taken from the toolbar swatch; onToolbarSwatchReady sets it only for a
   * swatch other than -1 and paints the music-control bar with it.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
   * StatusText so the label survives a rotation, and several checks compare it with the no_track
   * string to tell an idle label from a real title.
   */
  private String statusText;
  /**
   * Playback service instance taken from playerConnection; null until the first connection and
   * again after onDestroy. Callers check it for null directly or through isPlaylistCurrent.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True once bindService for the cache service returned true in onStart, or once the connection
   * arrives; onStop unbinds only when it is set.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects, so the list's cache marks are checked against
   * the files on disk; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
   * trackInfo fields and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's text, reapplied after each fill and saved across
   * rotations; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts of the info dialog. Each empty or null field hides its heading, rule and text in
   * onPrepareDialog; all are written to the saved state so an open dialog comes back filled after
   * a rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (dialog 3) is up. onPrepareDialog
   * starts the fetch from it, the finish paths clear it, and it is saved as GettingTrackInfo so a
   * rotation mid-fetch starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, cleared
   * when a result arrives.
   */
  LoadTask trackInfoTask;
  /**
   * Live-stream URL whose last stats fetch came back null. isNewFailedUrl compares against it so
   * the same stream goes straight to an info dialog without stats; it is kept across rotations.
   */
  volatile String lastFailedUrl;
  /**
   * True when the track resources describe sources the playlist manager must expand. It gates
   * saving in onStop, reloading in onRestart and, through needRefresh, the refresh menu item.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both a playlist and the service exist;
   * onServiceConnected and refreshTrackList clear it after acting on it.
   */
  private boolean autoPlayFirst;
  private boolean retainingInstance;
  /**
   * List of tracks; its adapter is created by refreshTrackList and notified whenever playback or
   * cache state may change a row.
   */
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu, null until onCreateOptionsMenu runs with needRefresh set;
   * expanding its action view is how a running load is shown.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
   * it then. Saved as StartProgressWhenActionReady so a load in progress still shows after a
   * rotation.
   */
  private boolean progressActive;
  /**
   * Whether the refresh item stays in the options menu; set for expandable playlists and saved
   * across rotations.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancel.
   * onPrepareDialog fills the view only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. The service may be playing another playlist, so isPlaylistCurrent is
   * the check before treating service state as this list's.
   */
  private Playlist playlist;
  private AudioCacheApi cacheHandler;
  /**
   * Views looked up lazily on first use. onStop drops title and seekBar and playTrack drops title,
   * so the next use finds the view again; a null title also tells updateSeekBarState to refresh
   * the now-playing text.
   */
  private SeekBar seekBar;
  private TextView currentTime;
  private TextView totalTime;
  private TextView title;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Id of the app label used in share text; -1 means not looked up yet, and onCreate fills it in.
   */
  int appLabelId = -1;
  /**
   * Sound request held across the permission dialogs and the system settings screen: request code
   * 1, 2 or 3 and the track index. -1 in either means nothing is pending; every outcome resets
   * both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private StreamType playerType = StreamType.STREAM;
  /**
   * One Toast created on first use and reused, its text swapped for each message.
   */
  private Toast toast = null;
  /**
   * Tints for the controls; applyThemeColors replaces both during onCreate and again when the
   * toolbar swatch is ready. indicatorColor marks an inactive shuffle or repeat mode, primaryColor
   * an active one.
   */
  private int primaryColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBound is true while connected. serviceStartRequested is set as soon as a bind is
   * issued, so onStart does not bind twice before the connection arrives; onStop unbinds when
   * either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * Which sound and share entries the track context menu offers; the handlers in
   * onContextItemSelected check the same flags again.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Whether the options menu keeps its share item.
   */
  private boolean showShareItem = true;
  /**
   * Current phase of the blink: the next tick shows the time label when true and hides it when
   * false.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity, so it posts to the main thread; dialog work from fetch callbacks
   * goes through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none. It wins over autoPlayFirst and
   * is played once, when the service connects or a playlist arrives, then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * Wires the playback service into the screen and reconciles playlists on each connection. When
   * the service already holds this same playlist, the service's copy is adopted so the list shows
   * its current track; when the service has no tracks, this screen's playlist is handed to it; a
   * different playlist in the service is left alone unless an auto-play request then starts a
   * track here.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds the service behind serviceReference; the screen keeps the result of get()
      // as its service handle.
      Audio451759.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio451759.this.serviceBound = true;
      // Seek bar, time labels and buttons are redrawn now that position and duration can be read.
      Audio451759.this.updateSeekBarState();
      // A paused player on this playlist makes the time label blink, as the Paused broadcast
      // would.
      if (Audio451759.this.audioService != null && Audio451759.this.isPlaylistCurrent() && Audio451759.this.audioService.getState() == AudioService.PlayerState.Paused) {
        Audio451759.this.startTimeBlink();
      }
      if (Audio451759.this.playlist != null && Audio451759.this.audioService != null)
      {
        Playlist servicePlaylist = Audio451759.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Same playlist: the service's copy replaces the local one and is pushed into the
          // adapter, so the current index and player state shown come from the service.
          if (Audio451759.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio451759.this.playlist = servicePlaylist;
            // Reset the same way as in playTrack: playback counter to 0 and auto-play off.
            Audio451759.this.audioService.playbackCounter = 0;
            Audio451759.this.audioService.setAutoPlayEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio451759.this.trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // Empty or missing service playlist: this screen's playlist is given to the service.
          Audio451759.this.audioService.setPlaylist(Audio451759.this.playlist);
          Audio451759.this.audioService.playbackCounter = 0;
          Audio451759.this.audioService.setAutoPlayEnabled(false);
        }
        // An explicit track from the intent wins over autoPlayFirst; both are cleared so a later
        // reconnection does not start playback again.
        if (Audio451759.this.autoPlayTrack >= 0)
        {
          Audio451759.this.playTrack(Audio451759.this.autoPlayTrack);
          Audio451759.this.autoPlayTrack = -1;
          Audio451759.this.autoPlayFirst = false;
        }
        else if (Audio451759.this.autoPlayFirst)
        {
          Audio451759.this.playTrack(0);
          Audio451759.this.autoPlayFirst = false;
        }
      }
      // Indicators are redrawn here because getShuffleMode and getRepeatMode fall back to the
      // service when preferences are unavailable.
      Audio451759.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps the last instance until onDestroy.
      Audio451759.this.serviceBound = false;
    }
  };
  /**
   * Binds the cache service, then brings its data and the list's cache marks up to date.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio451759.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio451759.this.cacheBound = true;
      // The service is switched to the shared cache file and the per-screen file is merged into it
      // before the sync task reads any cache item.
      Audio451759.this.cacheService.switchTo("audio_cache.dat");
      Audio451759.this.cacheService.mergeAndDelete("Audio451759_cache.dat");
      // host must be set before execute, since doInBackground reads the playlist and both services
      // through it.
      Audio451759.this.cacheSyncTask = new CacheSyncTask();
      Audio451759.this.cacheSyncTask.host = Audio451759.this;
      Audio451759.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio451759.this.cacheBound = false;
      Audio451759.this.cacheHandler = null;
    }
  };
  // Toggles the current time label to make it blink while paused.
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Example: with timeVisible false the first tick hides the label and sets it true, the next
      // tick shows it again.
      if (Audio451759.this.currentTime != null)
      {
        if (Audio451759.this.timeVisible)
        {
          Audio451759.this.currentTime.setVisibility(View.VISIBLE);
        }
        else
        {
          Audio451759.this.currentTime.setVisibility(View.INVISIBLE);
        }
        Audio451759.this.timeVisible = !Audio451759.this.timeVisible;
      }
    }
  });
  /**
   * Refreshes seek bar and current time once a second while the service plays; it re-posts itself
   * on the seek bar only while isPlaying is true, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio451759.this.audioService != null)
      {
        if (Audio451759.this.seekBar != null)
        {
          int position = Audio451759.this.audioService.getPosition();
          // -1 means the service has no position yet; the bar clamps it to 0 and the label reads
          // 0:00.
          if (position != -1)
          {
            Audio451759.this.seekBar.setProgress(position);
            Audio451759.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio451759.this.seekBar.setProgress(position);
            Audio451759.this.setCurrentTimeText("0:00");
          }
          if (Audio451759.this.audioService.isPlaying()) {
            Audio451759.this.seekBar.postDelayed(Audio451759.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
          }
        }
      }
    }
  };

  /**
   * Builds the share line for an item: title with any artist, album and year in brackets, then the
   * URI when the item is shareable, all wrapped in the listening_to string. Example: title Song,
   * artist A, no album, year 1999 gives Song (A, 1999); album B alone gives Song (B). A null item,
   * or one with neither title nor URI, gives an empty string, which callers replace with the app
   * label.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = itemTitle + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          itemTitle = details + ")";
        }
        // A shareable item adds a space and its URI after the title.
        text = item.isShareable() ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri : itemTitle;
      }
      else
      {
        // With no title, the URL alone is used; with neither, the result is empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The empty result is returned bare so callers can test its length.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once write access to external storage is
   * granted. The request code doubles as the runtime-permission request code, so
   * onRequestPermissionsResult maps 1, 2 and 3 back to the sound types and reads the track from
   * pendingTrackIndex.
   */
  private void trySetSound(int requestCode, int trackIndex)
  {
    // Stored before any dialog so the permission callbacks can finish the request.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier refusal the reason is shown first; the system prompt follows only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Only the positive button goes on; any other answer or a cancel clears
            // the pending request so a stale index is never used.
            case DialogInterface.BUTTON_NEGATIVE:
              Audio451759.this.pendingRequestCode = -1;
              Audio451759.this.pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio451759.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio451759.this.pendingRequestCode);
              return;
            default:
              Audio451759.this.pendingRequestCode = -1;
              Audio451759.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio451759.this.pendingRequestCode = -1;
            Audio451759.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No reason to show: ask straight away; the answer arrives in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
    switch (requestCode)
    {
    case 1:
      setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Granted path done; clear the pending request.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * maxAgeMillis tells the manager how old a saved playlist may be before it is reloaded; 0 forces
   * a reload, DateUtils.DAY_IN_MILLIS allows one day.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // The playlist manager does the loading; PlaylistManagerReceiver listens for its loaded and
    // not-loaded broadcasts and takes the playlist from
    // Audio451759_PlaylistManager.getCurrentPlaylist.
    Intent intent = new Intent("com.welreria.developer.Audio451759.PlaylistManager.action.LOAD", null, this, Audio451759_PlaylistManager.class);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", "Audio451759_playlist.json");
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info-dialog texts for a live stream. Only a stats object other than the shared
   * ResultItem.empty() instance adds the stream block: online or offline status, current and
   * unique listeners, peak, maximum and bitrate, one per line. A non-empty song title from the
   * stats goes under the item title after a blank line. Artist, album and year are cleared so
   * those rows hide.
   */
  private void fillTrackInfo(AudioItem item, ResultItem stats)
  {
    String shoutcastText;
    // The comparison is by identity, so only the shared empty instance stands for no stats.
    if (stats != null && stats != ResultItem.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Finish path of a live-stream stats fetch. The task and pending item are cleared at once; the
   * dialog swap is posted to the handler so it runs on the main thread after this call returns.
   */
  void showTrackInfo(final AudioItem item, final ResultItem stats)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is shown, and scrolling starts
          // at the top for new info.
          Audio451759.this.removeDialog(3);
          Audio451759.this.fillTrackInfo(item, stats);
          Audio451759.this.trackInfoScrollY = 0;
          Audio451759.this.showingTrackInfo = true;
          Audio451759.this.showDialog(2);
          Audio451759.this.isNewFailedUrl(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button: primaryColor when shuffle is on, indicatorColor when it is off. The
   * shuffle drawable is set again in the off and fallback cases; the on case keeps the current
   * image.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.indicatorColor;
        break;
      case SHUFFLE:
        color = this.primaryColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist, to the service's playlist, to the button and to
   * the preferences, then shows message when it is not empty. Menu callers pass null for a silent
   * change.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Turning shuffle on reorders the local list right away.
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when there is no local playlist or sharesOrderWith
      // reports it does not follow the local order.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Saved by enum name; getShuffleMode reads it back with valueOf. commit writes before
        // returning.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows the repeat mode: repeat icon tinted indicatorColor for OFF, repeat-one icon in
   * primaryColor for ONE_TRACK, repeat icon in primaryColor for ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.indicatorColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same pattern as setShuffleMode for repeat: service, local playlist, button, preferences under
   * REPEAT_MODE, then the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; a back
   * press or outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows either play or pause. Pause appears only when playing is true and the service is on this
   * playlist, so playback of another list leaves the play button here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlaylistCurrent();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        // Exactly one of the two buttons takes the space.
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty path and a file at the location the service
   * maps that path to.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
  }

  /**
   * True for any non-null URL other than the last failed one; with no failure recorded every
   * non-null URL counts as new.
   */
  private boolean isNewFailedUrl(String url)
  {
    return url != null && !url.equals(this.lastFailedUrl);
  }

  /**
   * Asks for the system write-settings access needed to change sounds. OK opens the settings page
   * for this package with request code 50; onActivityResult then checks canWriteSettings and
   * resumes through trySetSound, which may still ask for storage access.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio451759.this.pendingRequestCode = -1;
          Audio451759.this.pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.welreria.developer"));
          Audio451759.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio451759.this.pendingRequestCode = -1;
          Audio451759.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio451759.this.pendingRequestCode = -1;
        Audio451759.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // When the service's playlist is not the local one yet is the same playlist as newPlaylist,
    // newPlaylist's current index is moved to the service's current track; a different playlist in
    // the service stops the hand-over here. Example: the service sits at index 4 but its item
    // there no longer matches its current item, so the current item is looked up in newPlaylist,
    // say at 2, and index 2 becomes current. The service's player state is copied before
    // newPlaylist is handed over.
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if its item is the service's current track;
          // otherwise search newPlaylist by item, then by URI.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not found (-1) leaves newPlaylist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      // With no service playlist at all the new one is handed over directly.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playbackCounter = 0;
    }
  }

  private void showToast(String message)
  {
    // Empty or null messages show nothing.
    if (message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets the control tints. A color of -1 derives primaryColor from the toolbar theme's contrast
   * colour, keeping the previous value when the theme attribute is missing; indicatorColor is the
   * theme's secondary text colour worked out with primaryColor passed in, or primaryColor itself
   * without a theme. Play, pause, previous, next, title and times take primaryColor; shuffle and
   * repeat take indicatorColor.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeAttrs.getContrastColor(ThemeAttrs.getThemedContext(this, themeResId));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    this.indicatorColor = this.primaryColor;
    int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeResId), this.primaryColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.primaryColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and phone hardware for a ringtone. The first failing check shows a long toast naming the
   * reason and stops; otherwise SetRingtoneService gets the item, the playlist folder and the
   * sound type.
   */
  private void setSoundFromItem(int trackIndex, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.streamType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones need phone hardware; notification and alarm sounds do not.
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.welreria.developer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.welreria.developer.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTime == null) {
      this.totalTime = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTime != null) {
      this.totalTime.setText(text);
    }
  }

  /**
   * Plays the track at index. The local current index is set even when the adapter has no item
   * there; the service gets the playlist and a play intent carrying the index only when the
   * adapter has that item and the service is known. If the connection is not live, the same intent
   * is used to bind, and onServiceConnected redraws the seek bar.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playbackCounter = 0;
      this.audioService.setAutoPlayEnabled(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.welreria.developer.extra.TRACK_INDEX", index);
      startService(intent);
      // A null title makes the next updateSeekBarState reload the now-playing text.
      this.title = null;
      if (!this.serviceBound)
      {
        this.serviceStartRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBarState();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTime == null) {
      this.currentTime = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTime != null) {
      this.currentTime.setText(text);
    }
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the ringtone, notification and alarm sound types to their names; any other value throws, so callers must pass one
   * of these.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTitleText(String text)
  {
    this.statusText = text;
    if (this.title == null) {
      this.title = (TextView) findViewById(R.id.track_title);
    }
    if (this.title != null) {
      this.title.setText(text);
    }
  }

  private void expandPlaylist()
  {
    // Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
    // holding only the storage key, load mode, stored modes and owner class is registered with the
    // manager first; the intent carries the resource ids and the file name, and
    // SAVE_AFTER_EXPANDING asks for the result to be stored. The refresh animation runs until the
    // EXPANDED or ERROR_EXPANDING broadcast stops it.
    Intent intent = new Intent("com.welreria.developer.Audio451759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio451759_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio451759/playlist_878365_634419_451759";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio451759_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451759_track_files);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451759_track_titles);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451759_track_descriptions);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451759_track_types);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", "Audio451759_playlist.json");
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshTrackList()
  {
    // Puts the current playlist into the adapter, creating the adapter on the first call, restores
    // the list scroll saved by savePlaybackState, then handles a pending auto-play request.
    if (this.trackList == null) {
      return;
    }
    if (this.trackList.getAdapter() == null)
    {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio451759));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      // listIndex is the first fully visible row at the last pause, 0 if none was saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.playlist != null && this.audioService != null)
    {
      // Auto-play fires only when the service is buffering, or is paused on another playlist.
      // Example: the service plays this same list without buffering, so current is true and
      // isPaused false: nothing starts, and the request is still cleared.
      if (this.autoPlayTrack >= 0)
      {
        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isBuffering() || this.audioService.isPaused() && !current) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without either request nothing else is done, and autoPlayFirst is not reset.
        if (!this.autoPlayFirst) {
          return;
        }
        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isBuffering() || this.audioService.isPaused() && !current) {
          playTrack(0);
        }
      }
      this.autoPlayFirst = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // Shared-preference file holding shuffle and repeat modes; list position and player state go
    // to the activity's own getPreferences file instead.
    return getSharedPreferences("com.welreria.developer.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Repeat mode from preferences, OFF when nothing is stored. The playlist and service fallbacks
    // apply only when getPrefs returns null. A stored string that is not a RepeatMode name makes
    // valueOf throw.
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Shuffle counterpart of getRepeatMode, defaulting to SEQUENTIAL.
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePlaybackState()
  {
    // Saves the first fully visible row, or 0 when none is, under listIndex, plus the playlist's
    // player state and current index when a playlist exists. Runs on every onPause and before a
    // refresh.
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistCurrent()
  {
    // The single test for whether service state belongs to this list: false without service or
    // playlist, else isSamePlaylist against the service's playlist.
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below API level M no runtime grant is needed to write system settings, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // PHONE_TYPE_NONE means the device has no phone radio; a missing service is treated as having
    // one.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshAnimation()
  {
    // Expanding the refresh item's action view shows the load in progress; progressActive is
    // cleared since nothing is left to replay.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressActive = false;
    }
    else
    {
      // The menu is not ready yet; start once it is created.
      this.progressActive = true;
    }
  }

  private void resetProgress()
  {
    // Zeroes the seek bar and the time label; used when playback stops.
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    // Clearing progressActive keeps a menu built later from restarting the animation.
    this.progressActive = false;
  }

  /**
   * Redraws the transport area from the service. With the service on this playlist the bar is
   * enabled, its max set to the duration, the title refreshed when missing or showing no_track,
   * position and total written with -1 shown as 0:00, and the progress loop started while playing.
   * Otherwise everything returns to the idle look with the no_track title.
   */
  private void updateSeekBarState()
  {
    // Looked up again on every call, since onStop drops the cached reference.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isPlaylistCurrent())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.title == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service is still on this playlist; the time
        // label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && Audio451759.this.audioService != null)
            {
              if (Audio451759.this.isPlaylistCurrent()) {
                Audio451759.this.audioService.seekTo(progress);
              }
              Audio451759.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle look: controls zeroed, blinking stopped and the list redrawn from current state.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = this.trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.welreria.developer.Audio451759.PlaylistManager.action.SAVE", null, this, Audio451759_PlaylistManager.class);
    intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", "Audio451759_playlist.json");
    Audio451759_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  /**
   * The label is made visible again after stopping, so a stop mid-blink does not leave it hidden.
   * Nothing happens until the label has been looked up.
   */
  private void stopTimeBlink()
  {
    if (this.timeBlinker != null && this.currentTime != null)
    {
      this.timeBlinker.stop();
      this.currentTime.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes are ignored; any other index starts that track through playTrack.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // The group id names the action and the item id carries the track index; onContextItemSelected
    // decodes both. Track info appears only for an existing item, and ringtone also needs phone
    // hardware. An invalid index leaves the menu empty.
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio451759_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the return from the write-settings page opened by
    // requestWriteSettingsPermission. With access now granted and a request pending, trySetSound
    // resumes it; otherwise the request is dropped. super still receives every result.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          trySetSound(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // Handles the transport and mode buttons. Play hands this playlist to the service and starts
    // its current index, 0 without a playlist. Previous and next go to the service when it is on
    // this list; otherwise they only move the local selection and redraw. Shuffle toggles; repeat
    // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Without a service, play, pause and stop do nothing.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playbackCounter = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.welreria.developer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlaylistCurrent())
          {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          // Not current: only the local selection moves, so the next play starts there.
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlaylistCurrent())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track index (-1 goes to super) and the group id the action. Group 6 shows
    // info, 1 to 3 set sounds, 4 shares, 11 to 19 drive downloads and playback of that track.
    // Every group but unknown ones returns true, even when nothing was done.
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        // Labelled so the download and playback cases can leave both switches and reach the final
        // return true directly; a plain break in those cases runs the lines after the inner switch
        // first.
        handled:
        switch (groupId)
        {
        case 1:
          if (this.ringtoneAllowed)
          {
            // Write-settings access is checked first; trySetSound then deals with storage access.
            if (canWriteSettings())
            {
              trySetSound(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.notificationAllowed)
          {
            if (canWriteSettings())
            {
              trySetSound(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.alarmAllowed)
          {
            if (canWriteSettings())
            {
              trySetSound(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (this.shareAllowed)
          {
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null)
              {
                String text = buildNowPlayingText(selected);
                // An empty share line falls back to listening_to with the app label.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getAppLabel(this, this.appLabelId)) : text;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
          // Group 11: download, then play. The play intent, wrapped in a PendingIntent, goes to
          // the cache side with the download; it carries the playlist id, the manager's action
          // prefix, the title and a second PendingIntent that reloads the playlist file. Each
          // PendingIntent gets a fresh request code from IdGenerator so the system does not hand
          // back an earlier one with its old extras.
          case 11:
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null && selected.isDownloadable() && !selected.streamType.isLive())
              {
                int requestCode = IdGenerator.next();
                Playlist current = this.playlist;
                String selectedTitle = selected.title;
                Intent playIntent = new Intent("com.welreria.developer.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.welreria.developer.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
                if (current != null) {
                  playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_ID", current.id);
                }
                playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_MANAGER_PREFIX", Audio451759_PlaylistManager.getActionPrefix());
                if (selectedTitle != null && !selectedTitle.isEmpty()) {
                  playIntent.putExtra("com.welreria.developer.extra.TITLE", selectedTitle);
                }
                Intent loadIntent = Audio451759_PlaylistManager.createLoadIntent(this, "Audio451759_playlist.json");
                playIntent.putExtra("com.welreria.developer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  // A bound cache service takes the request directly; otherwise the same data goes
                  // in a DOWNLOAD intent with AUTOPLAY set.
                  if (this.cacheService != null)
                  {
                    this.cacheService.enqueueDownloadWithIntent(selected.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.welreria.developer.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.welreria.developer.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.welreria.developer.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break handled;
          // Group 12: download only, for downloadable tracks that are not live.
          case 12:
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null && selected.isDownloadable() && !selected.streamType.isLive())
              {
                if (this.cacheService != null)
                {
                  this.cacheService.enqueueDownload(selected.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.welreria.developer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.welreria.developer.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.welreria.developer.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break handled;
          // Group 13: cancel a download; needs the bound cache service.
          case 13:
            if (this.playlist != null && this.cacheService != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null)
              {
                this.cacheService.cancelDownload(selected.uri);
                return true;
              }
            }
            break handled;
          // Groups 14 and 15 both play the track.
          case 14:
          case 15:
            playTrack(itemId);
            break;
          // Groups 16 and 17 pause or stop, only when the track is the current one of the
          // service's playlist and that playlist is this one.
          case 16:
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
            {
              this.audioService.playbackCounter = 0;
              this.audioService.setAutoPlayEnabled(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break handled;
          case 17:
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
            {
              this.audioService.playbackCounter = 0;
              this.audioService.setAutoPlayEnabled(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break handled;
          // Group 18: start over. For the track the service is on, seek to 0 and reset the stored
          // position; for any other track only the stored position is reset, which needs the cache
          // service. The list is redrawn when something changed.
          case 18:
            if (this.audioService != null && this.playlist != null)
            {
              if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
              {
                this.audioService.playbackCounter = 0;
                this.audioService.setAutoPlayEnabled(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null) {
                  this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                }
                changed = true;
              }
              else if (this.cacheService != null)
              {
                this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break handled;
          // Group 19: delete the cached file, through the bound service or a DELETE intent.
          case 19:
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.deleteCached(selected.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.welreria.developer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.welreria.developer.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break handled;
          default:
            return super.onContextItemSelected(item);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // Group 6: remember the track and show the progress dialog; its onPrepareDialog starts the
        // fetch.
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          selected.streamType.isLive();
          this.pendingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the screen, restores dialog and status state, and picks where the playlist comes
    // from; binding and receivers wait for onStart.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio451759_activity_title);
    // The music controls are inflated from a ViewStub; the buttons below are looked up after that.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id the inflated layout already has, so findViewById(R.id.music_controls)
      // still finds it.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.trackList = (RecyclerView) findViewById(R.id.recycler);
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.appLabelId == -1) {
      this.appLabelId = AppLabels.getAppLabelId(this);
    }
    boolean restoringTrackInfo;
    // Restoring: dialog texts, failed URL, pending fetch item, status text and refresh flags come
    // back from the saved state. A saved pending item counts as restoring the info dialog.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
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
        setTitleText(this.statusText);
      }
      this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is missing; see autoPlayTrack.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // If the manager is not already loading, the source is picked here. Expandable tracks are
    // loaded through the manager, forced fresh with max age 0 when an info dialog is being
    // restored; plain tracks are built straight from the resource arrays and shown at once.
    if (!Audio451759_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451759_track_types, R.array.Audio451759_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // Normally a saved playlist up to one day old is reused.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio451759/playlist_878365_634419_451759";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio451759_track_files,
            R.array.Audio451759_track_titles, R.array.Audio451759_track_descriptions, R.array.Audio451759_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClass = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshTrackList();
      }
    }
    else
    {
      // A load is already running, so no new request is made. On a fresh start the flags are
      // worked out again; a running expansion shows the refresh animation, and the receiver
      // registered in onStart takes the result.
      if (savedInstanceState == null) {
        this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451759_track_types, R.array.Audio451759_track_files);
      }
      if (Audio451759_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys set music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 derives colours from the theme until onToolbarSwatchReady supplies a text colour.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track-info dialog, dialog 3 the progress dialog while info loads;
    // onPrepareDialog fills them each time they are shown.
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio451759.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio451759.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio451759.this.trackInfoTask != null)
          {
            // Cancelling the wait aborts the fetch and removes the dialog, so the next request
            // builds a new one.
            Audio451759.this.trackInfoTask.cancel(true);
            Audio451759.this.trackInfoTask = null;
            Audio451759.this.pendingTrackItem = null;
            Audio451759.this.removeDialog(3);
          }
        }
      });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share item is pinned to the bar when allowed. The refresh item exists only for
    // expandable playlists, and an animation asked for earlier starts now that the item exists.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareItem)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The pending fetch is cancelled and the service reference dropped; code guarded by
    // audioService checks then skips the service.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Refresh saves the list position and rebuilds the playlist; repeat items need a playlist;
    // share describes the service's track when it has one, else the local current item, falling
    // back to the app label; stop tells the service to stop. Items left unhandled, both shuffle
    // items included, also go to super.
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      String text = "";
      // Service text first: listening_to with the now-playing text unless it is empty or no_track,
      // then the URI of a shareable current item.
      if (this.audioService != null && this.audioService.hasTrack())
      {
        String currentTitle = this.audioService.getNowPlayingText();
        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, currentTitle);
        }
        AudioItem current = this.audioService.getCurrentItem();
        if (current != null && current.isShareable())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getAppLabel(this, this.appLabelId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    // Saves list position and player state whenever the screen leaves the foreground.
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Dialog 2: each section of the info view is shown only when its text is non-empty and hidden
    // with its heading and rule otherwise; a missing title shows track_has_no_title. Dialog 3:
    // starts the fetch for pendingTrackItem, stream stats for live items and tag reading for
    // others.
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so the saved scroll is applied after the new text is laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio451759.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams: stats are fetched only for a URL not known to have failed; a known failure
        // shows the dialog at once without stats.
        if (item.streamType.isLive())
        {
          if (isNewFailedUrl(item.uri))
          {
            this.pendingTrackItem = item;
            LoadTask.LoadListener statsListener = new LoadTask.LoadListener()
            {
              @Override
              public void onLoadFinished(ResultItem stats)
              {
                // A failed fetch is remembered so the next request for this stream skips it.
                if (stats == null) {
                  Audio451759.this.lastFailedUrl = item.uri;
                }
                Audio451759.this.showTrackInfo(item, stats);
              }
            };
            // An HtmlFetchTask fetches from the stream URL; onLoadFinished then records a null
            // result and shows the dialog through showTrackInfo.
            HtmlFetchTask statsTask = new HtmlFetchTask(statsListener);
            this.trackInfoTask = statsTask;
            statsTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ResultItem.empty());
          return;
        }
        this.pendingTrackItem = item;
        // Other items: tags are read, and the listener closes the progress dialog and shows dialog
        // 2 with the loaded title (the item title when that is empty), artist, album, year and the
        // item description.
        TrackInfoListener infoListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfoLoaded(String loadedTitle, String artist, String album, String year)
          {
            Audio451759.this.trackInfoTask = null;
            Audio451759.this.pendingTrackItem = null;
            Audio451759.this.removeDialog(3);
            Audio451759.this.trackInfoTitle = loadedTitle != null && loadedTitle.length() > 0 ? loadedTitle : item.title;
            Audio451759.this.trackInfoArtist = artist;
            Audio451759.this.trackInfoAlbum = album;
            Audio451759.this.trackInfoYear = year;
            Audio451759.this.trackInfoShoutcast = "";
            Audio451759.this.trackInfoDescription = item.description;
            Audio451759.this.trackInfoScrollY = 0;
            Audio451759.this.showingTrackInfo = true;
            Audio451759.this.showDialog(2);
          }
        };
        // Bundled assets are opened by path, the playlist folder joined with the URI. Example:
        // folder music and URI a.mp3 give music/a.mp3; an empty or missing folder uses the URI
        // alone.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          this.trackInfoTask = assetTask;
          try
          {
            String url = item.uri;
            // A dialog restored after a turn is prepared before the playlist is loaded again: the
            // manager still holds it.
            Playlist source = this.playlist != null ? this.playlist : Audio451759_PlaylistManager.getCurrentPlaylist();
            String folder = source != null ? source.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened still shows the dialog, with the item's own title and
            // description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio451759.this.removeDialog(3);
                  Audio451759.this.fillTrackInfo(item, null);
                  Audio451759.this.trackInfoScrollY = 0;
                  Audio451759.this.showingTrackInfo = true;
                  Audio451759.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is read by LocalFileInfoTask from its URI.
        LocalFileInfoTask urlTask = new LocalFileInfoTask(infoListener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item the progress dialog is only removed, in a runnable that runs after
      // this call returns.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio451759.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Ticks the shuffle and repeat submenu items that match the stored modes each time the menu
    // opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the ones trySetSound used; the sound type follows the code and the track
    // comes from pendingTrackIndex. The pending request is cleared after any code, including those
    // passed to super.
    switch (requestCode)
    {
    case 1:
      // An empty result means the request was interrupted
      // and is treated as denied.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's stored status decides what happens on return:
    // EXPANDED rebuilds the list, SAVED loads with the one-day max age.
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio451759_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Writes everything onCreate reads back. The scroll offset is read from the live view only
    // while the info dialog is shown; otherwise the last stored value goes out.
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    // Binds both services and registers the three local receivers, each only once, then redraws
    // the transport area; onStop undoes all of it.
    super.onStart();
    this.playerType = PodcastPreferences.getStreamType(this);
    // The START intent binds with BIND_AUTO_CREATE; serviceStartRequested keeps a second onStart
    // from binding again before the connection arrives.
    if (!this.serviceBound && !this.serviceStartRequested)
    {
      this.serviceStartRequested = true;
      Intent intent = new Intent("com.welreria.developer.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      // The return value of bindService records whether the bind was accepted.
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Player broadcasts: state, now-playing text, position, track change and error.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.welreria.developer.broadcast.STATE_CHANGED");
      filter.addAction("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.welreria.developer.broadcast.POSITION_CHANGED");
      filter.addAction("com.welreria.developer.broadcast.TRACK_CHANGED");
      filter.addAction("com.welreria.developer.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.welreria.developer.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.welreria.developer.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.welreria.developer.Audio451759.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateSeekBarState();
  }

  @Override
  protected void onStop()
  {
    // Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
    // both services, unregisters the receivers and drops cached views. Broadcasts sent while
    // stopped are not received; onStart redraws from the service instead.
    super.onStop();
    if (this.playlistExpandable && !Audio451759_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceStartRequested)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStartRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.title = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 leaves the control background as it is; the text colour, -1 included, goes to
    // applyThemeColors.
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.welreria.developer.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.welreria.developer.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Loaded or expanded: the manager's playlist replaces the local one, takes the stored repeat
      // and shuffle modes, is reconciled with the service and shown. Not loaded: the list is
      // rebuilt by expansion. Errors: only an expansion error stops the refresh animation.
      String action = intent.getAction();
      boolean loaded = "com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Decided against the old local playlist, before it is replaced: the service gets the new
        // list again below only when it exists and has no playlist or the same one.
        if (Audio451759.this.audioService == null
            || Audio451759.this.audioService.getPlaylist() != null && !Audio451759.this.audioService.getPlaylist().isSamePlaylist(Audio451759.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio451759.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio451759.this.getShuffleMode();
        Playlist loadedPlaylist = Audio451759_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio451759.this.playlist = loadedPlaylist;
          // Stored modes override whatever the loaded playlist carried.
          Audio451759.this.playlist.repeatMode = repeatMode;
          Audio451759.this.playlist.shuffleMode = shuffleMode;
          Audio451759.this.syncServicePlaylist(Audio451759.this.playlist);
          Audio451759.this.refreshTrackList();
          Audio451759.this.updateModeIndicators();
          // A loaded playlist is written back to its file at once.
          Audio451759.this.savePlaylist();
          if (updateService)
          {
            Audio451759.this.audioService.setPlaylist(Audio451759.this.playlist);
            Audio451759.this.audioService.playbackCounter = 0;
          }
          Audio451759.this.updateSeekBarState();
          // A paused player on this list restarts the blink.
          if (Audio451759.this.audioService != null && Audio451759.this.isPlaylistCurrent()
              && Audio451759.this.audioService.getState() == AudioService.PlayerState.Paused) {
            Audio451759.this.startTimeBlink();
          }
        }
        return;
      }
      if ("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio451759.this.expandPlaylist();
        return;
      }
      if ("com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Audio451759.this.audioService == null
            || Audio451759.this.audioService.getPlaylist() != null && !Audio451759.this.audioService.getPlaylist().isSamePlaylist(Audio451759.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio451759.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio451759.this.getShuffleMode();
        Playlist expandedPlaylist = Audio451759_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio451759.this.playlist = expandedPlaylist;
          Audio451759.this.playlist.repeatMode = repeatMode;
          Audio451759.this.playlist.shuffleMode = shuffleMode;
          Audio451759.this.syncServicePlaylist(Audio451759.this.playlist);
          Audio451759.this.refreshTrackList();
          Audio451759.this.updateModeIndicators();
          if (updateService)
          {
            Audio451759.this.audioService.setPlaylist(Audio451759.this.playlist);
            Audio451759.this.audioService.playbackCounter = 0;
          }
        }
        // The animation stops even when the manager had no playlist to give.
        Audio451759.this.stopRefreshAnimation();
        return;
      }
      if (!"com.welreria.developer.Audio451759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.welreria.developer.Audio451759.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.welreria.developer.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for a status string that is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio451759.this.stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Keeps the transport area in step with the playback service; every broadcast is ignored
      // unless the service is on this playlist.
      String action = intent.getAction();
      if (!Audio451759.this.isPlaylistCurrent()) {
        return;
      }
      if ("com.welreria.developer.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.welreria.developer.extra.STATE");
        intent.getIntExtra("com.welreria.developer.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw.
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing: the new title is shown, pause appears and the time restarts at 0:00.
        case Preparing:
          if (Audio451759.this.audioService != null) {
            Audio451759.this.setTitleText(Audio451759.this.audioService.getNowPlayingText());
          }
          Audio451759.this.updatePlayPauseButtons(true);
          Audio451759.this.stopTimeBlink();
          if (Audio451759.this.seekBar != null) {
            Audio451759.this.seekBar.setProgress(0);
          }
          Audio451759.this.setCurrentTimeText("0:00");
          break;
        // Stopped: progress resets, play appears and the title is blanked unless it already reads
        // no_track.
        case Stopped:
          Audio451759.this.resetProgress();
          Audio451759.this.updatePlayPauseButtons(false);
          Audio451759.this.stopTimeBlink();
          if (Audio451759.this.statusText != null
              && !Audio451759.this.statusText.equals(Audio451759.this.getString(R.string.no_track))) {
            Audio451759.this.setTitleText("");
          }
          break;
        case Playing:
          Audio451759.this.updateSeekBarState();
          Audio451759.this.updatePlayPauseButtons(true);
          Audio451759.this.stopTimeBlink();
          break;
        case Paused:
          Audio451759.this.updatePlayPauseButtons(false);
          Audio451759.this.startTimeBlink();
          break;
        default:
          break;
        }
        // The list is redrawn after every state change.
        RecyclerView.Adapter adapter = Audio451759.this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.welreria.developer.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio451759.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.welreria.developer.extra.SEEK_POSITION", 0);
          Audio451759.this.seekBar.setProgress(position);
          Audio451759.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.welreria.developer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.welreria.developer.extra.NOW_PLAYING_TEXT");
        // While stopped, a new text blanks the title unless it reads no_track; an empty or missing
        // text shows no_track.
        if (text != null && text.length() != 0)
        {
          if (Audio451759.this.audioService != null && Audio451759.this.audioService.getState() == AudioService.PlayerState.Stopped
              && Audio451759.this.statusText != null
              && !Audio451759.this.statusText.equals(Audio451759.this.getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = Audio451759.this.getString(R.string.no_track);
        }
        Audio451759.this.setTitleText(text);
        return;
      }
      if (!"com.welreria.developer.broadcast.TRACK_CHANGED".equals(action)
          && "com.welreria.developer.broadcast.ERROR".equals(action))
      {
        // Errors replace the title with the service's message when one is given.
        String errorMessage = intent.getStringExtra("com.welreria.developer.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio451759.this.setTitleText(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Screen whose playlist and services are read; set before execute. doInBackground reads these
     * fields on a worker thread.
     */
    Audio451759 host;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // With the service known, each track is checked: a downloaded flag whose file is gone, or
      // any such flag while storage is unavailable, is cleared; a DOWNLOADED state without the
      // flag gets the flag back if storage and file are there and NONE otherwise; queued tracks
      // are enqueued when auto-download is on; PLAYING or STREAMING on any track but the service's
      // current one becomes STOPPED. Without a service only the downloaded checks run.
      Playlist hostPlaylist = this.host.playlist;
      boolean changed = false;
      if (hostPlaylist != null && this.host.cacheService != null)
      {
        boolean keepCached = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.host.audioService != null)
        {
          // When the service plays another playlist, isCurrent is false and the current item is
          // AudioItem.empty(), so the status updates below skip every track.
          boolean isCurrent = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
          AudioItem currentItem = isCurrent ? this.host.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.host.playlist.size();
          changed = false;
          // isCancelled is checked before each track, so onStop's cancel ends the loop early.
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = this.host.playlist.getItem(index);
            if (track != null)
            {
              String url = track.uri;
              boolean isPlayingTrack = track.sameTrackAs(currentItem);
              if (this.host.cacheService.isKnown(url))
              {
                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                if (cacheItem.downloaded)
                {
                  // Example: a downloaded track whose cached file was deleted fails this test, is
                  // marked not downloaded, and sets changed.
                  if (!(keepCached && this.host.isCachedFileAvailable(cacheItem.cachedPath)))
                  {
                    this.host.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCached && this.host.isCachedFileAvailable(cacheItem.cachedPath)) {
                    this.host.cacheService.setDownloaded(url, true);
                  } else {
                    this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.streamType.isLive()) {
                    this.host.cacheService.enqueueDownload(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingTrack))
                {
                  this.host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; any other player state leaves it unchanged.
              if (isCurrent && isPlayingTrack)
              {
                if (this.host.audioService.isPlaying())
                {
                  if (this.host.audioService.isStreaming())
                  {
                    this.host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    this.host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!this.host.audioService.isPaused()) {
                    continue;
                  }
                  this.host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = this.host.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = this.host.playlist.getItem(index);
            if (track != null)
            {
              String url = track.uri;
              if (this.host.cacheService.isKnown(url))
              {
                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                if (cacheItem.downloaded)
                {
                  if (keepCached && this.host.isCachedFileAvailable(cacheItem.cachedPath)) {
                    continue;
                  }
                  this.host.cacheService.setDownloaded(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && this.host.isCachedFileAvailable(cacheItem.cachedPath)) {
                    this.host.cacheService.setDownloaded(url, true);
                  } else {
                    this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // changed tells onPostExecute whether the list needs redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // Redraws the list only when a cache state changed and the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && this.host.trackList != null)
      {
        RecyclerView.Adapter adapter = this.host.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
