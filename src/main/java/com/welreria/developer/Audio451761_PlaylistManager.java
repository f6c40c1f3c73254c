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
 * An {@link IntentService} subclass for managing {@link Playlist}s.
 * <p/>
 * Supports actions to load a playlist from a file, expand the current playlist from string array resources, save the
 * current playlist to a file and cancel ongoing work.
 */
public class Audio451761_PlaylistManager extends IntentService
{
    // The currently loaded playlist. Static scope to ensure all classes can access the same currentPlaylist
    private static Playlist currentPlaylist;

    /**
     * volatile because these fields are written on the main thread in onStartCommand and onDestroy
     * and read on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that requests the playlist stored in the given file be loaded and then stored in the
     * {@link #currentPlaylist} variable. The playlist is accepted regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.welreria.developer.Audio451761.PlaylistManager.action.LOAD", null, context,
                                   Audio451761_PlaylistManager.class);

        intent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", filename);
        // Zero switches off the age check in loadPlaylist, so a file of any age is accepted.
        // Leaving this extra out gives the one-day default instead.
        intent.putExtra("com.welreria.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the current status of the playlist manager. The status is stored by the playlist manager itself in
     * private shared preferences, allowing clients to read it without starting the {@link
     * Audio451761_PlaylistManager} service.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.welreria.developer.Audio451761.PlaylistManager",
                                                                     Context.MODE_PRIVATE);

        if (null != preferences && preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS",
                                          PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio451761_PlaylistManager.getStatus(context);

        // EXPANDING counts as loading as well, so clients treat an expansion as both loading and
        // saving.
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audio451761_PlaylistManager.getStatus(context);

        // EXPANDING counts as saving because an EXPAND request can end by saving the expanded
        // playlist.
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio451761_PlaylistManager.getStatus(context);

        return (PlaylistStatus.EXPANDING == status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist current {@link Playlist} object to set as the currentPlaylist playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every instance and stays set after the
        // service is destroyed, for as long as the process lives.
        Audio451761_PlaylistManager.currentPlaylist = playlist;

    }

    public static String getActionPrefix()
    {
        // This prefix matches the action strings used in this class, but not the extra keys, which
        // lack the Audio451761 part.
        return "com.welreria.developer.Audio451761.PlaylistManager.";
    }

    /**
     * Used to name the worker thread, important only for debugging.
     */
    public Audio451761_PlaylistManager()
    {
        super(Audio451761_PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();

            if ("com.welreria.developer.Audio451761.PlaylistManager.action.LOAD".equals(action))
            {   // Requests a playlist be loaded from a file.
                //
                // NOTE: this runs on the playlist manager's worker thread, so it blocks until loading has finished and
                // further intents are not handled until then.

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welreria.developer.PlaylistManager.extra.FILENAME");

                // maxAgeMillis is the maximum age of the playlist file, in milliseconds, for it to be accepted. It
                // defaults to one day; a value of zero or less accepts a playlist of any age.
                final long maxAgeMillis = intent.getLongExtra("com.welreria.developer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              DateUtils.DAY_IN_MILLIS);

                // The error broadcast carries no filename extra when the filename is null.
                if (null == filename || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Discard the result if loading or expanding was cancelled in the meantime

                    if (cancelRequested || (null != loader && loader.isCancelled()) || (null != expander && expander
                            .isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (null != playlist)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    "com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Extras added to the broadcast can be read by the receiver to get more information
                            // about the event
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME",
                                                     filename);
                            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);

                            // Local broadcasts don't leave the app, so other apps can't receive or intercept them.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // By this point status holds whatever loadPlaylist set (STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader itself
                            // was cancelled), so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.STATUS",
                                                     status.name());
                            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME",
                                                     filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.welreria.developer.Audio451761.PlaylistManager.action.EXPAND".equals(action))
            {   // Requests that the tracks of the current playlist be expanded from string array resources.
                //
                // NOTE: this runs on the playlist manager's worker thread, so it blocks until expansion has finished
                // and further intents are not handled until then.

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // A local copy of the static field, so a setCurrentPlaylist call from another
                // thread cannot change the source partway through the expansion.
                Playlist playlistSource = currentPlaylist;

                if (null == playlistSource)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both arguments are null, so this error broadcast carries only the status
                    // extra.
                    broadcastError(null, null);
                    return;
                }

                // A cancel request may arrive while this method is still doing work, so the cancellation flags are
                // checked at various stages.
                String playlistId = playlistSource.id;

                // Missing resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that doesn't exist.
                int filesResourceId = intent.getIntExtra(
                        "com.welreria.developer.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(
                        "com.welreria.developer.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(
                        "com.welreria.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(
                        "com.welreria.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.welreria.developer.PlaylistManager.extra.FILENAME");
                // Only an empty filename is excluded here. A null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        "com.welreria.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if(cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                }
                else if (null == playlistSource)
                {
                    // Without a playlist source there is nothing to expand.
                    playlist = null;
                }
                else
                {
                    Resources resources = getResources();

                    if (null == resources)
                    {
                        playlist = null;
                    }
                    else
                    {
                        expander = new Playlist.PlaylistExpander(playlistSource.id,
                                                                 playlistSource.title);

                        if (null == expander)
                        {   // No expander to expand the playlist, so return with empty playlist.
                            playlist = null;
                        }
                        else
                        {   // Load relevant playlist resources and pass to the playlist expander for
                            // expansion.

                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            expander.description = playlistSource.description;
                            expander.location = playlistSource.location;
                            expander.creator = playlistSource.creator;
                            expander.image = playlistSource.image;

                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (null != expander && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != playlist)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The callback receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before sending, so receivers of PLAYLIST_EXPANDED
                        // read the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.PLAYLIST_ID",
                                                 playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.welreria.developer.Audio451761.PlaylistManager.action.SAVE".equals(action))
            {
                // The status is set here as well as inside savePlaylist, so it already reads
                // SAVING before the argument checks run.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.welreria.developer.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.welreria.developer.Audio451761.PlaylistManager.action.CANCEL".equals(action))
            {   // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Storing the loader in the field lets a CANCEL handled in onStartCommand reach this exact
        // instance.
        loader = new Playlist.PlaylistLoader();

        if(null != loader)
        {
            try
            {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Loading was cancelled or failed, so no playlist is returned; a file that
                    // could not be read back is ERROR_LOADING.
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long playlistAgeMillis = (nowMillis - loader.timestamp);

                    // A zero or negative maxAgeMillis skips the age check. A negative age means
                    // the file's timestamp lies ahead of the clock, and it is treated as STALE.
                    // For example, with the one-day default of 86400000, a file written two days
                    // ago has an age of 172800000 and is rejected as STALE.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // createPlaylist is reached only when the file was read fully and is within
                        // the allowed age.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param playlist Playlist object to save
     * @param filename filename to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null == playlist || null == filename || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a CANCEL during saving marks this loader
            // CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);

            if(null == loader)
            {
            }
            else
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.welreria.developer.Audio451761.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    };

    @Override
    public void onDestroy()
    {
        // save() also stores its loader in the loader field, so cancelling here while SAVING would
        // stop a save in progress.
        if (PlaylistStatus.SAVING != status)
        {
            if (null != loader && (loader.isLoading() || loader.isParsing()))
            {
                // Cancel any loading still in progress, unless a playlist is being saved.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander && (expander.isRunning() || expander.isPending()))
        {   // Cancel any expansion still in progress.

            // This lets a running expansion stop once the service is being destroyed, for example
            // after stopSelf in onStartCommand.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Retrieve the action to perform for the supplied intent
        final String action = (null != intent) ? intent.getAction() : null;

        // Cancel requests are handled here rather than in onHandleIntent, so that they take effect while the worker
        // thread is still busy with an earlier request.

        if (action != null)
        {
            if ("com.welreria.developer.Audio451761.PlaylistManager.action.CANCEL".equals(action))
            {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker.
                // The volatile fields make these writes visible to the worker between its checks.
                cancelRequested = true;

                if (null != loader)
                {
                    // Halt any ongoing loading or saving.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander)
                {
                    // Halt any ongoing expansion.
                    expander.cancel();
                }

                // Stop the service after interrupting any current operations.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the status of the playlist manager and stores it in private application {@link SharedPreferences}.
     * This ensures that all fragments, activities and services have a consistent view of the state of the {@link
     * Audio451761_PlaylistManager}.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.welreria.developer.Audio451761.PlaylistManager", Context.MODE_PRIVATE);

        if(null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(null != editor)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made right after sees the new
                // value without waiting for a background write.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        // All errors are sent with the same broadcast action, so BroadcastReceivers can listen for and respond to
        // any failed action of the Audio451761_PlaylistManager
        broadcastIntent.setAction("com.welreria.developer.Audio451761.PlaylistManager.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Extras added to the broadcast can be read by the receiver to get more information about the error
        broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.STATUS",status.name());

        if(null != filename)
        {
            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.FILENAME", filename);
        }

        if(null != playlistId)
        {
            broadcastIntent.putExtra("com.welreria.developer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Local broadcasts don't leave the app, so other apps can't receive or intercept them.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
