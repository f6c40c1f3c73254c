package com.welreria.developer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a record (a {@link CacheItem}) for each track URI: its cache and play state, its downloaded
 * file and its resume position. The records are kept as JSON in the selected cache file in
 * getFilesDir(), so they survive a restart. Downloads go through FileDownloader into the cache
 * folder on external storage; its broadcasts update the records.
 */
public class AudioCacheService extends Service {
    public static final String ACTION_DOWNLOAD = "com.welreria.developer.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.welreria.developer.AudioCache.action.DELETE";

    /**
     * Boolean. Whether to send {@link #EXTRA_AUTOPLAY_INTENT} when the download is done.
     */
    public static final String EXTRA_AUTOPLAY = "com.welreria.developer.extra.AUTOPLAY";
    /**
     * PendingIntent. Sent when the download is done (the play intent of the downloaded track).
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.welreria.developer.extra.AUTOPLAY_INTENT";

    private static final String TAG = "AudioCacheService";

    private String cacheFileName = "audio_cache.dat";
    /**
     * Keyed by track URI. Each change is followed by save(), which rewrites the whole map.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    // URIs handed to FileDownloader whose result has not come back yet.
    private final Set<String> pending = new HashSet<String>();
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadFinished(intent);
        }
    };

    /**
     * The folder the downloads are saved to.
     */
    static File getCacheFolder(Context context) {
        // Context.getExternalFilesDir returns null when shared storage is unavailable.
        return context.getExternalFilesDir("audio_cache");
    }

    /**
     * The file a download of url is saved to: the name the URL gives, after the hash of the URL, so
     * two URLs with the same file name do not share a file.
     */
    static File getCacheFile(Context context, String url) {
        // For example, a URL ending in song.mp3 whose hashCode is -1 gives ffffffff_song.mp3; the
        // hex form is unsigned.
        return new File(getCacheFolder(context), Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Records are loaded before the receiver is registered, so a result that arrives at once
        // finds them.
        this.items.putAll(read(this.cacheFileName));
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        this.broadcastManager.unregisterReceiver(this.downloadReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            if (ACTION_DOWNLOAD.equals(action)) {
                PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                enqueueDownloadWithIntent(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false), autoPlayIntent);
            } else if (ACTION_DELETE.equals(action)) {
                deleteCached(uri);
            }
        }
        // Runs after every command, so a DELETE, or a DOWNLOAD that leaves nothing pending, stops
        // the started service.
        stopIfIdle();
        // Not restarted if killed. pending is lost then, while the saved records stay QUEUED.
        return START_NOT_STICKY;
    }

    // The service stays started while downloads are running, so that it hears their results.
    private synchronized void stopIfIdle() {
        if (this.pending.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Selects the cache file that holds the records, saving the records of the current one first.
     */
    public synchronized void switchTo(String fileName) {
        // The same name is a no-op, so the in-memory records are not reloaded.
        if (!fileName.equals(this.cacheFileName)) {
            save();
            this.cacheFileName = fileName;
            // Downloads still pending report into the new file's records, and getOrCreate adds any
            // that are missing.
            this.items.clear();
            this.items.putAll(read(fileName));
        }
    }

    /**
     * Adds the records of another cache file that the current one lacks, then deletes that file.
     */
    public synchronized void mergeAndDelete(String fileName) {
        File file = getFileStreamPath(fileName);
        if (file.exists()) {
            for (Map.Entry<String, CacheItem> entry : read(fileName).entrySet()) {
                // For a URI in both files, the current record wins.
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
            save();
            // Removed only after the merged records were written to the current file.
            file.delete();
        }
    }

    public synchronized boolean isKnown(String url) {
        return this.items.containsKey(url);
    }

    /**
     * A copy of the record of url (null when there is none); later changes do not show in it.
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? new CacheItem(item) : null;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        // getOrCreate adds a record for an unknown URL, so the setters never find one missing.
        getOrCreate(url).downloaded = downloaded;
        save();
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        getOrCreate(url).state = state;
        save();
    }

    /**
     * The absolute path of a file name kept in {@link CacheItem#cachedPath}.
     */
    public String getCachedPath(String path) {
        // path is the bare file name that onDownloadFinished stores; for example,
        // ffffffff_song.mp3 becomes that name inside the cache folder.
        return new File(getCacheFolder(this), path).getAbsolutePath();
    }

    public void enqueueDownload(String url) {
        enqueueDownloadWithIntent(url, false, false, null);
    }

    /**
     * Marks url QUEUED and, unless wait is set, hands it to FileDownloader (once: a download that is
     * already running is not started again). With wait set it stays queued until it is enqueued
     * again. When autoPlay is set, onDone is sent after the download.
     */
    public synchronized void enqueueDownloadWithIntent(String url, boolean wait, boolean autoPlay, PendingIntent onDone) {
        // QUEUED is saved even when wait is set or the download is already running.
        getOrCreate(url).state = CacheItem.CacheState.QUEUED;
        save();
        if (wait || this.pending.contains(url)) {
            return;
        }
        this.pending.add(url);
        // Started as well as bound, so the service outlives its clients until the download is done.
        startService(new Intent(this, AudioCacheService.class));
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        download.putExtra(FileDownloader.EXTRA_TO_PATH, getCacheFile(this, url).getAbsolutePath());
        download.putExtra(EXTRA_AUTOPLAY, autoPlay);
        if (onDone != null) {
            download.putExtra(EXTRA_AUTOPLAY_INTENT, onDone);
        }
        startService(download);
    }

    /**
     * Cancels the download of url, whether FileDownloader is running it or has it waiting.
     */
    public synchronized void cancelDownload(String url) {
        // A cancel goes to FileDownloader only for URLs handed to it here; otherwise only the
        // record changes.
        if (this.pending.remove(url)) {
            Intent cancel = new Intent(FileDownloader.ACTION_DOWNLOAD_CANCEL, null, this, FileDownloader.class);
            cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
            startService(cancel);
        }
        CacheItem item = this.items.get(url);
        // Only QUEUED falls back to NONE; a DOWNLOADED record keeps its state.
        if (item != null && item.state == CacheItem.CacheState.QUEUED) {
            item.state = CacheItem.CacheState.NONE;
            save();
        }
        stopIfIdle();
    }

    /**
     * Deletes the downloaded file of url; the record forgets it.
     */
    public synchronized void deleteCached(String url) {
        CacheItem item = this.items.get(url);
        if (item != null) {
            if (item.cachedPath != null && item.cachedPath.length() > 0) {
                new File(getCachedPath(item.cachedPath)).delete();
            }
            item.cachedPath = null;
            item.downloaded = false;
            // Other states are left, so a queued download stays queued and pending.
            if (item.state == CacheItem.CacheState.DOWNLOADED) {
                item.state = CacheItem.CacheState.NONE;
            }
            save();
        }
    }

    public synchronized void setPlaybackPosition(String key, int positionMs) {
        getOrCreate(key).playbackPosition = positionMs;
        save();
    }

    /**
     * A CANCELLED broadcast always goes on to update the record; DOWNLOADED and ERROR do so only
     * when their URI was still pending.
     */
    private synchronized void onDownloadFinished(Intent intent) {
        String action = intent.getAction();
        String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
            // FileDownloader stops itself on a cancel and drops the downloads it had waiting. They
            // stay QUEUED, to be enqueued again.
            this.pending.clear();
        } else if (!this.pending.remove(uri)) {
            // Cancelled while it waited, or already reported.
            return;
        }
        CacheItem item = getOrCreate(uri);
        if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
            item.state = CacheItem.CacheState.DOWNLOADED;
            // Only the file name is kept; getCachedPath rebuilds the full path from the current
            // cache folder.
            item.cachedPath = new File(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH)).getName();
            // Saved before autoplay is sent, so the DOWNLOADED state is already on disk.
            save();
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && autoPlayIntent != null) {
                try {
                    autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Autoplay intent cancelled: " + uri);
                }
            }
        } else {
            if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                Log.w(TAG, "Download failed: " + uri + ": " + intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            }
            // Only QUEUED falls back to NONE, so a record that was already DOWNLOADED keeps that
            // state.
            if (item.state == CacheItem.CacheState.QUEUED) {
                item.state = CacheItem.CacheState.NONE;
                save();
            }
        }
        stopIfIdle();
    }

    /**
     * Adds an empty record for an unknown url; the caller saves.
     */
    private CacheItem getOrCreate(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private Map<String, CacheItem> read(String fileName) {
        Map<String, CacheItem> result = new HashMap<String, CacheItem>();
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            return result;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int offset = 0;
                int count;
                // read() may return fewer bytes than asked, so it loops; for example, a 1000-byte
                // file may come as 512 and then 488.
                while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) != -1) {
                    offset += count;
                }
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String url = keys.next();
                // A value that is not an object throws and ends the loop; records read before it
                // are kept.
                JSONObject record = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.downloaded = record.optBoolean("downloaded");
                // Absent means null, matching save(), which leaves cachedPath out when it is null.
                item.cachedPath = record.optString("cachedPath", null);
                // A missing state reads as NONE; otherwise it must be a CacheState name, as save()
                // writes.
                item.state = CacheItem.CacheState.valueOf(record.optString("state", CacheItem.CacheState.NONE.name()));
                item.playbackPosition = record.optInt("playbackPosition");
                result.put(url, item);
            }
        } catch (IOException | JSONException e) {
            // A missing, unreadable or malformed file gives the records read so far, possibly
            // none.
            Log.w(TAG, "Unable to read " + fileName, e);
        }
        return result;
    }

    /**
     * Writes the current map to the current cache file as one JSON object mapping URI to record.
     */
    private void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("downloaded", item.downloaded);
                if (item.cachedPath != null) {
                    record.put("cachedPath", item.cachedPath);
                }
                record.put("state", item.state.name());
                record.put("playbackPosition", item.playbackPosition);
                json.put(entry.getKey(), record);
            }
            FileOutputStream out = openFileOutput(this.cacheFileName, MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            // Failure is only logged; the in-memory records stay, and the next save writes them
            // again.
            Log.w(TAG, "Unable to save " + this.cacheFileName, e);
        }
    }
}
