/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and also, under the key "STATUS", in a private preferences file named by KEY_PREFIX, so
 * the static helpers can answer status queries without a service instance. A static current
 * playlist links the steps: a successful load sets it, an expand reads it and replaces it with the
 * expanded copy, and a save writes it out. Cancel requests act in onStartCommand, ahead of the
 * queue, by flagging the active loader and expander.
 */
package com.welreria.developer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves {@link Playlist}s in the
 * background and reports the results via local broadcasts.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 */
public class Audio451759_PlaylistManager extends IntentService
{
    private static final String INTENT_PREFIX = "com.welreria.developer.";
    private static final String KEY_PREFIX = INTENT_PREFIX + "Audio451759.PlaylistManager";
    private static final String ACTION_PREFIX = KEY_PREFIX + '.' + "action" + '.';
    /**
     * Extras use a different prefix from actions and broadcasts because it lacks the
     * "Audio451759." segment, so getActionPrefix does not cover extra keys.
     */
    private static final String EXTRA_PREFIX = INTENT_PREFIX + "PlaylistManager" + '.' + "extra" + '.'; 
    private static final String BROADCAST_PREFIX = KEY_PREFIX + '.' + "broadcast" + '.';

    /**
     * Created in onCreate and used for every result broadcast, so broadcasts stay within the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist;
     * load and expand replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. store holds the loader of the latest load or save,
     * and expander holds the latest expansion, so a cancel can reach them.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset in this class, so after it is set every later
     * LOAD or EXPAND handled by this instance reports a cancel.
     */
    private volatile boolean cancelled = false;
    
    /* Utility methods */

    /**
     * This method is invoked to create an intent suitable for loading a playlist.
     * @param context Calling context/activity.
     * @param filename Playlist filename.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio451759_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check, which applies only when maxAge > 0;
    	// without this extra the handler would default to one day.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
    	return i;
    }

    /**
     * Convenience method for getting the prefix shared by the actions and broadcasts.
     * @return Prefix used for actions and broadcasts of PlaylistManager.
     */
    public static String getActionPrefix()
    {
        return KEY_PREFIX + '.';
    }

    /**
     * Sets the current playlist.
     * @param p new current playlist
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Convenience method for reading status directly from shared preferences.
     * @param context Calling context/activity/service/application.
     * @return Current PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        
        // Uses the same file name and "STATUS" key that saveStatus writes.
        SharedPreferences settings = context.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant; with nothing stored the result stays UNKNOWN.
            current = PlaylistStatus.valueOf(settings.getString("STATUS", current.name()));
        }

        return current;
    }

    /**
     * Convenience method for determining whether the playlist is being expanded.
     * @param context Calling context/activity/service/application.
     * @return true if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it reflects the last saved step even after the service
        // has stopped; a cancelled or failed expand reads false.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for determining whether the playlist is being loaded or expanded.
     * @param context Calling context/activity/service/application.
     * @return true if the playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for determining whether the playlist manager is busy
     * saving or expanding.
     * @param context Calling context/activity/service/application.
     * @return true if the playlist manager is saving or expanding, false otherwise.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus current = readStatus(context);
        // LOADING does not count as busy here, unlike in isLoading.
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for getting the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Creates a new playlist manager service.
     */
    public Audio451759_PlaylistManager()
    {
        super("Audio451759_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate(); 
        // This must happen before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a running load, unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isLoading() || store.isParsing()))
        {
            // Sets the same cancel state that onStartCommand uses.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is still pending or running is told to cancel before the service goes
        // away.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Processes LOAD, EXPAND and SAVE requests one at a time on the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // Status goes to LOADING first so that isLoading reports true for the whole load.
                saveStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge); 
                    // Any of three cancel signals overrides the load result: the service flag, a
                    // cancelled loader, or a cancelled expander left from an earlier EXPAND on
                    // this instance.
                    if (!cancelled && (store == null || !store.isCancelled()) && ((expander == null) || !(expander.isCancelled())))
                    {
                        if (playlist == null)
                        {
                        	{
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Tells receivers why nothing loaded, using the status that
                                // loadPlaylist saved, such as STALE or NOT_FOUND.
                                i.putExtra(EXTRA_STATUS, status.name());
                                i.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(i);
                            }
                            return;
                        }                   
                    }
                    else // cancelled
                    {
                        // A cancelled load is reported as an error broadcast with
                        // CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else // invalid filename
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached only with a non-null playlist, because every null path above returns.
                if (playlist != null)
                {
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after a load passes the cancel
                        // checks, so a later EXPAND or SAVE works on it.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                saveStatus(PlaylistStatus.EXPANDING);
                boolean autoSave = false;
                // EXPAND works on whatever the last successful load or expand left here; if there
                // is none it reports ERROR_EXPANDING with no id.
                Playlist theList = currentPlaylist;

                if (theList != null)
                {
                    String id = theList.id;
                    Playlist expandedList = null;

                    // Each of the four ids must name a string-array resource, since all four are
                    // passed to getStringArray below; an absent extra gives 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes this true when the extra is set, because
                    // "".equals(null) is false; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request takes effect here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theList.id);
                        return;
                    }
                    else if (theList != null)
                    {
                        final Resources res = getResources(); 
                        if (res != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while build runs.
                            expander = new Playlist.PlaylistExpander(theList.id, theList.title);
                            if (expander != null)
                            {
                                final String[] filesList = res.getStringArray(filesResId);
                                final String[] titlesList = res.getStringArray(titlesResId);
                                final String[] descriptionsList = res.getStringArray(descriptionsResId);
                                final String[] trackTypesList = res.getStringArray(trackTypesResId);

                                // The expanded list keeps the current list's id, title and
                                // metadata; only its tracks come from the resource arrays.
                                expander.description = theList.description;
                                expander.location = theList.location;
                                expander.creator = theList.creator;
                                expander.image = theList.image;
                                expandedList = expander.setTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }

                    // Checked even when build returned a list, so a cancel during expansion throws
                    // the result away.
                    if ((expander != null) && expander.isCancelled()) // cancelled
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedList != null)
                    {
                        // EXPANDED is saved before AudioService is notified and before the
                        // broadcast is sent.
                        saveStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null)
                        {
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded copy replaces the static playlist, so a later SAVE
                                // writes the expanded tracks.
                                currentPlaylist = expandedList;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }

                        if (autoSave) // save requested after expanding
                        {
                            // Moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                            // each with its own broadcast, after PLAYLIST_EXPANDED has been sent.
                            savePlaylist(expandedList, filename);
                        }               
                    }
                    else // something went wrong while expanding
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }               
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                saveStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(Audio451759_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Cancellation is handled in onStartCommand().
            }
        }       
    }

    // CANCEL requests take effect immediately, not when the worker thread reaches them.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, so a cancel reaches a load or expand
        // that the worker is still running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (store != null)
            {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels the loader and expander
            // again if they are still active.
            stopSelf();
        }
        
        // Every intent, including a cancel, is passed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }   
    
    /* Class methods */ 
    
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Each load uses a new loader held in store so that a cancel can reach it.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (store != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                store.load(this, filename);
                // On cancel this returns null without saving a status, and the caller reports
                // CANCELLED_LOADING; a file that could not be read back saves ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed())
                {
                    // TODO handle unprocessed/stale/aborted/error conditions!
                    if (store.hasFailed())
                    {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                else
                {
                    // Suppose maxAge is 86,400,000 and the timestamp is 90,000,000 ms before now:
                    // age exceeds maxAge, so the result is STALE. A timestamp after now gives a
                    // negative age, which is also STALE.
                    final long age = now - store.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        saveStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Only a fresh, uncancelled result becomes a playlist, and AudioService is
                    // told about it before the caller broadcasts it.
                    playlist = store.createPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        // Every rejected input and any IOException fall through to ERROR_SAVING and an error
        // broadcast at the end.
        if ((p != null) && (filename != null) && !"".equals(filename))
        {
            saveStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist in order to write it, and is stored so that
            // onStartCommand can flag it; onDestroy leaves it alone while status is SAVING.
            store = new Playlist.PlaylistLoader(p);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // Returns early so that a successful save skips the error reporting below.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void saveStatus(PlaylistStatus s)
    {
        // The field feeds EXTRA_STATUS in broadcasts, while the preference serves readStatus
        // callers outside this instance.
        status = s;

        SharedPreferences settings = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null)
            {
                ed.putString("STATUS", s.name());
                // commit blocks until the value is written, and during queued requests it runs on
                // the worker thread.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must save the final status first, which every caller
        // here does.
        i.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known; an expand without a current playlist sends
        // neither.
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }
}
