package com.welreria.developer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a URI to a file and reports the state of the download through local broadcasts.
 */
public class FileDownloader extends IntentService {
    // region Intent Actions
    public static final String ACTION_DOWNLOAD_CANCEL = "com.welreria.developer.FileDownloader.action.CANCEL";
    // endregion Intent Actions

    // region Extras
    /**
     * String. The Uri of the file to be downloaded.
     */
    public static final String EXTRA_FROM_URI = "com.welreria.developer.extra.FROM_URI";
    /**
     * Long. The system time from which the action is derived <em>if any</em>. A cancel action whose timestamp is
     * earlier than that of the running download is ignored; use 0 to skip this check.
     *
     * @see System#currentTimeMillis()
     */
    public static final String EXTRA_TIMESTAMP = "com.welreria.developer.extra.TIMESTAMP";
    /**
     * String. The fully-qualified filename to which the downloaded file should be saved.
     */
    public static final String EXTRA_TO_PATH = "com.welreria.developer.extra.TO_PATH";
    /**
     * String. The Accept header to send with the download request.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.welreria.developer.extra.ACCEPT_HEADER";
    /**
     * StringArrayList. A collection of MIME types which should not be downloaded.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welreria.developer.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Boolean. <strong>Optional:</strong> whether to overwrite an existing file; by default, the file is overwritten.
     * If an existing file <em>is</em> found and the {@link #EXTRA_OVERWRITE} extra is false, that filename is returned
     * in a {@link #BROADCAST_DOWNLOADED} broadcast.
     */
    public static final String EXTRA_OVERWRITE = "com.welreria.developer.extra.OVERWRITE";
    /**
     * String. The message of an error which occurs during the download operation.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.welreria.developer.extra.ERROR_MESSAGE";
    /**
     * Long. The total number of bytes of the file to download.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.welreria.developer.extra.TOTAL_BYTES";
    /**
     * Long. The number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.welreria.developer.extra.PROGRESS_BYTES";
    // endregion Extras

    // region Broadcasts
    private static final String BROADCAST_STEM = "com.welreria.developer.FileDownloader.broadcast.";
    /**
     * Broadcasts before a download operation begins. {@link #EXTRA_FROM_URI} holds the URI being downloaded and
     * {@link #EXTRA_TO_PATH} the path of the file to save, with all extras from the originating action intent.
     */
    public static final String BROADCAST_DOWNLOADING = BROADCAST_STEM + "DOWNLOADING";
    /**
     * Broadcasts whenever progress is reported during a download operation. Associated parameters are
     * {@link #EXTRA_PROGRESS_BYTES}, {@link #EXTRA_TOTAL_BYTES}, {@link #EXTRA_FROM_URI}, with all extras from the
     * originating action intent.
     */
    public static final String BROADCAST_PROGRESS = BROADCAST_STEM + "PROGRESS";
    /**
     * Broadcasts whenever a download operation is cancelled. {@link #EXTRA_FROM_URI} holds the URI of the file which
     * was being downloaded, but possibly not have been saved.
     */
    public static final String BROADCAST_CANCELLED = BROADCAST_STEM + "CANCELLED";
    /**
     * Broadcasts whenever a download operation completes: {@link #EXTRA_FROM_URI} contains the URI of the file and
     * {@link #EXTRA_TO_PATH} the fully-qualified filename it was saved to. <p/> If the file already exists AND the
     * intent holds an extra of {@link #EXTRA_OVERWRITE} with a boolean value of false, the existing file is reported
     * without downloading.
     */
    public static final String BROADCAST_DOWNLOADED = BROADCAST_STEM + "DOWNLOADED";
    /**
     * Broadcasts whenever an error occurs during a download operation; the associated extras include
     * {@link #EXTRA_FROM_URI} containing the URI being downloaded, and {@link #EXTRA_ERROR_MESSAGE} containing a
     * (possibly null) message.
     */
    public static final String BROADCAST_ERROR = BROADCAST_STEM + "ERROR";
    // endregion Broadcasts

    DownloadProgress progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile long timestamp;
    private volatile String fromUri;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, the existing file when overwriting is off, or null on null arguments
     * or an IOException (after an ERROR broadcast). An unguessable filename throws and is not
     * caught here.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File to = new File(toPath);

        // if the target is a directory, try and determine the filename from the URI
        if (to.isDirectory()) {
            // With no Content-Disposition or MIME type, the name is guessed from the URI alone.
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                to = new File(to, filename);
            }
        }

        // An existing file is returned before any Wi-Fi lock or DOWNLOADING broadcast.
        if (!overwrite && to.exists()) {
            return to;
        }

        // hold a WifiLock while downloading, if possible
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // Not reference counted, so the single release in the finally block frees it however
            // often it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                // An acquire failure is only logged; the download continues without the lock.
                wifiLock.acquire();
            } catch (final UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            // send this before the download begins
            final String toFilePath = to.getAbsolutePath();
            final Intent start = new Intent();
            start.setAction(BROADCAST_DOWNLOADING);
            start.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The caller's extras go in first, so FROM_URI and the resolved absolute TO_PATH
                // below replace the requested values.
                start.putExtras(intent.getExtras());
            }
            start.putExtra(EXTRA_FROM_URI, fromUri);
            start.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(start);

            // initiate the download
            progressListener = new DownloadProgress(fromUri, new Intent(intent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type takes the
                // ERROR broadcast path below.
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.download(connection, to, progressListener);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // release the resources
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return to;
    }

    private void broadcastCancelled(final String fromUri, final Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Original extras first, then FROM_URI, so the URI passed in wins over any in the
            // source intent. A cancel may carry no extras at all.
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Original extras first, so FROM_URI and ERROR_MESSAGE here replace any same-named
            // extras.
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a download running on the worker thread sees
        // the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_DOWNLOAD_CANCEL.equals(intent.getAction())) {
            // Cancels are handled in onStartCommand.
            return;
        }
        // Stored in volatile fields because onStartCommand reads them on the main thread while
        // this runs on the worker thread.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED even when a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means an ERROR broadcast was already sent, so no DOWNLOADED follows.
        if (toFile != null) {
            final String toFilePath = toFile.getAbsolutePath();
            // send this after the download has completed
            final Intent finish = new Intent();
            finish.setAction(BROADCAST_DOWNLOADED);
            finish.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                finish.putExtras(intent.getExtras());
            }
            finish.putExtra(EXTRA_FROM_URI, fromUri);
            finish.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(finish);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_DOWNLOAD_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Zero on either side skips the check. With a running timestamp of 1000, a
                    // cancel stamped 999 is ignored and one stamped 1000 is accepted.
                    final boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null URI cancels whatever is running; an empty URI never matches;
                    // otherwise it must equal the running download's URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's URI, not the one in the cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed to IntentService, which queues it for
        // onHandleIntent, where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgress implements DownloadUtils.ProgressListener {
        private Intent sourceIntent;
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgress(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // At least 2 MiB, or 5% of the total when larger. For 100 MB that is 5 MB; for 10 MB,
            // 0.5 MB is raised to 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent; the return value reports
            // the cancel to the caller.
            if (!cancelled) {
                final Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    progress.putExtras(sourceIntent.getExtras());
                }
                progress.putExtra(EXTRA_FROM_URI, fromUri);
                progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
