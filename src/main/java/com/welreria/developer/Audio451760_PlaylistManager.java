package com.welreria.developer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves the playlist.
 */
public class Audio451760_PlaylistManager extends IntentService {
	
	// the playlist
	private static Playlist currentPlaylist;
	
	// data access objects
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	// client variables
	private LocalBroadcastManager broadcaster;
	
	// variables related to background processing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	
	
	/**
	 * Intent actions
	 */
	private static final String ACTION_PREFIX = "com.welreria.developer.Audio451760.PlaylistManager.";
	
	// sent by a client to this intent service
	private static final String INTENT_PREFIX = ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD = INTENT_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "CANCEL";
	
	/**
	 * Intent action extra identifiers
	 */
	private static final String EXTRA_PREFIX = "com.welreria.developer.PlaylistManager.extra.";	// intent action extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";		// to hold the name of a PlaylistStatus value
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";	// res ID for a string array
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";	// res ID for a string array
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";	// res ID for a string array
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	// res ID for a string array
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";  

	/**
	 * Default constructor
	 */
	public Audio451760_PlaylistManager() {
		super("Audio451760_PlaylistManager");
	}
	
	/**
	 * A helper method that creates an intent that tells this service to load a
	 * playlist. The playlist is loaded in the background and a broadcast is
	 * sent when loading is complete.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio451760_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no maximum age
		return intent;
	}
	
	/**
	 * A helper method that loads and returns a playlist from internal storage.
	 * 
	 * @param filename
	 *            the file containing the playlist
	 * @param maxAgeMillis
	 *            the maximum age in milliseconds for the playlist to be deemed
	 *            "fresh", or 0 for no limit
	 * @return a freshly loaded Playlist object, or null if there is no playlist,
	 *         there was a problem loading the playlist, or the loaded playlist
	 *         is not "fresh"
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;		// the playlist that is loaded from storage
		store = new Playlist.PlaylistLoader();
		if (store != null) {	// can load playlist
			try {
				// The current time is taken before opening the store, so the time spent opening
				// does not count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled open leaves the result null without setting a status, and the caller
				// reports the cancellation; a file that could not be read back is ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long timeDiff = currentTime - store.timestamp;							// age of the stored playlist (in milliseconds)
					// The playlist is stale when it is older than maxAgeMillis, or when its
					// timestamp lies in the future (negative age). With a limit of 86400000 ms, a
					// playlist saved 90000000 ms ago is stale. A limit of 0 skips this check.
					if (maxAgeMillis>0L && (timeDiff<0L || timeDiff>maxAgeMillis)) {	// stale playlist
						setStatus(PlaylistStatus.STALE);
					}
					else {	// fresh playlist - load it
						loadedPlaylist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the load before the caller stores the
						// playlist in currentPlaylist or sends its broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * A helper method for obtaining the latest known status of the
	 * PlaylistManager.
	 * 
	 * @return the latest stored PlaylistManager status or
	 *         UNKNOWN if there is no stored status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot. setStatus must use
		// the same name, or readers will only ever see UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (preferences!=null && preferences.contains("STATUS")) {
			String statusId = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(statusId);
		}
		return result;
	}
	
	/**
	 * A helper method for obtaining the current playlist intent action prefix.
	 * 
	 * @return the current playlist manager intent action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the specified file.
	 * 
	 * @param playlist
	 * 			 the playlist to save
	 * @param filename
	 * 			 the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without a
		// SAVING status.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {	// can save playlist
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					// Returning here skips the error handling below, which runs only for invalid
					// input or an IOException.
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the current status and saves it to shared preferences for later
	 * reference.
	 * 
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a reader in another component sees the new
				// status as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message using the current status information.
	 * 
	 * @param filename (optional) the file associated with the error
	 * @param playlistId (optional) the playlist ID associated with the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * A helper method for obtaining the latest playlist that has been retrieved
	 * by the PlaylistManager. No guarantees are made about whether this
	 * playlist has finished loading or expanding, or whether it is otherwise
	 * stable.
	 * 
	 * @return the latest known <code>Playlist</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A helper method that checks if the <code>PlaylistManager</code> is
	 * undergoing playlist expansion.
	 * 
	 * @param contextWrapper
	 * 			 any class that is a <code>ContextWrapper</code>
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper method that checks if the <code>PlaylistManager</code> is
	 * loading or expanding the playlist.
	 * 
	 * @param contextWrapper
	 * 			 any class that is a <code>ContextWrapper</code>
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A helper method that checks if the <code>PlaylistManager</code> is saving
	 * or expanding the playlist.
	 * 
	 * @param contextWrapper
	 * 			 any class that is a <code>ContextWrapper</code>
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written. Loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {	// do not cancel running saves
			if (store != null && (store.isLoading() || store.isParsing())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the age limit is one day; createLoadIntent always sends 0,
				// meaning no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename==null || "".equals(filename)) {
					// A missing or empty filename fails fast with ERROR_LOADING, and the error
					// broadcast carries the filename only when it is non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation flag, set by onStartCommand while this load ran, overrides
					// the result, even when a playlist was read.
					if (cancelled || (store!=null && store.isCancelled() || (expander!=null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							currentPlaylist = loadedPlaylist;
							if (loadedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist initialPlaylist = currentPlaylist;
				String playlistId = initialPlaylist!=null ? initialPlaylist.id : null;
				Playlist expandedPlaylist = null;
				if (initialPlaylist != null) {
					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is requested only when the filename is not empty. A
					// null filename still allows it, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}				
					else if (initialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = initialPlaylist.description;
								expander.location = initialPlaylist.location;
								expander.creator = initialPlaylist.creator;
								expander.image = initialPlaylist.image;
								expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expansion, so the expanded result is thrown
					// away if a cancel arrived meanwhile.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is then
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is switched before the broadcast, so receivers
							// reading getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);	// save after expanding
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio451760_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// no-op - cancellations are dealt with in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, before queueing, so a running job sees the flag
				// while it works. The flag is never reset, so later intents to this instance are
				// reported as cancelled.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() ends the service once queued work is done, and onDestroy cancels
				// whatever is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
