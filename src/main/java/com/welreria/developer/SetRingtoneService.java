package com.welreria.developer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (from the assets, from
 * the download cache, or from its URL) into the matching public folder, registers the copy in the
 * MediaStore and makes it the default. Broadcasts {@link #BROADCAST_RINGTONE_SET}, or
 * {@link #BROADCAST_ERROR} for a live stream or a track that cannot be read.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AudioItem. The track to set.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.welreria.developer.SetRingtoneService.AUDIO_ITEM";
    /**
     * String. The asset folder of the playlist, for a track that is an asset.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.welreria.developer.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Int. RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.welreria.developer.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.welreria.developer.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.welreria.developer.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry EXTRA_AUDIO_ITEM. Without it, item.streamType throws
        // NullPointerException.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, the track is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error, so a live stream, a failed copy or insert, or a null URI all
        // broadcast BROADCAST_ERROR.
        String result = BROADCAST_ERROR;
        if (!item.streamType.isLive()) {
            try {
                File file = copyToPublicFolder(item, folder, type);
                Uri uri = register(file, item.title, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "Unable to set " + item.uri, e);
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT, because every category an intent carries has to be
        // in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm goes to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the folder already exists. A real failure shows up as an
        // IOException from FileOutputStream.
        dir.mkdirs();
        // An asset names a file, not a URL; guessFileName would call it downloadfile.bin.
        File to = new File(dir, item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null));
        InputStream in;
        // An asset path is relative to the playlist's asset folder when a folder is given.
        if (item.isAsset()) {
            in = getAssets().open(folder != null ? folder + "/" + item.uri : item.uri);
        } else {
            // A finished download is reused, so the track is fetched from its URL only when
            // nothing is cached.
            File cached = AudioCacheService.getCacheFile(this, item.uri);
            if (cached.exists()) {
                in = new FileInputStream(cached);
            } else {
                HttpURLConnection connection = DownloadUtils.openConnection(item.uri, null, null, 30000, 60000);
                in = connection.getInputStream();
            }
        }
        // If opening the target fails, the finally block still closes the input.
        OutputStream out = null;
        try {
            // Replaces an earlier copy with the same name.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return to;
    }

    /**
     * Adds the file to the MediaStore as a sound of the given type, in place of an earlier entry
     * for the same path. Returns the new entry's URI, or null if the MediaStore took none.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Exactly one of the three flags is true, matching the default that is set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Picks the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by path first keeps one row per file when the same track is set twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }
}
