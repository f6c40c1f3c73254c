/*
 * Drives SetRingtoneService under Robolectric and checks what it leaves behind: the copied file in
 * the public sound folder, the row inserted into the media provider, the default sound URI for
 * each type, and the broadcast action the service answers with. setUp builds a fresh AppHost,
 * registers MediaProvider under the "media" authority and adds a local receiver that appends each
 * answered action to results. setSound starts the service and returns the first action that
 * arrives after that start. The last test decodes a JPEG through Glide and checks the bitmap
 * format it gets.
 */
package com.welreria.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** SetRingtoneService sets a track as ringtone, notification or alarm sound; Glide decodes by GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset folder of the tracks. It is passed to the service as EXTRA_AUDIO_FOLDER and also used
     * here to read the expected bytes, so both sides read the same asset.
     */
    private static final String FOLDER = "Audio451759/playlist_878365_634419_451759";
    private AppHost host;
    private MediaProvider media;
    /**
     * Actions of the received broadcasts, in arrival order; setSound reads it by index, so each
     * call sees only the answers that come after its own start.
     */
    private final List<String> results = new ArrayList<>();

    /** The MediaStore's part, which Robolectric lacks: keeps the rows it is given and opens their files. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted values in insertion order: the row at index n has id n + 1, so tests can pick a
         * row by its insertion order.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.rows.add(values);
            // Ids start at 1, so the first insert returns the given URI with 1 appended; row()
            // subtracts 1 to undo this.
            return ContentUris.withAppendedId(uri, this.rows.size());
        }

        /**
         * The index is not checked: an id of 0, or one above the number of rows, makes List.get
         * throw IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) {
            return this.rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Answers the MIME type stored with the row, for example "audio/x-wav" for the
            // inserted tone.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Deletes, queries and updates are not recorded: they report no rows changed, or give no
         * cursor.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted before each test, so code that checks Environment's
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState("mounted");
        this.host = new AppHost();
        // MediaStore content URIs use the "media" authority, so inserts made on them reach this
        // instance, which the tests then inspect.
        this.media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent filter rejects intents that carry a category it lacks, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RingtoneTest.this.results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do, and waits for its answer. */
    private String setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(this.host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Index of the first answer this call can receive.
        int before = this.results.size();
        this.host.app.startService(intent);
        this.host.run();
        // The answer can arrive after the start returns, so the call waits until results has grown
        // past before.
        this.host.waitFor(() -> this.results.size() > before);
        // Only the first new action is returned; any later broadcast from the same start is left
        // in results.
        return this.results.get(before);
    }

    @Test
    public void setsAnAssetAsEachTypeOfSound() throws Exception {
        AudioItem tone = new AudioItem("Tone A", "A 440 Hz tone", "tone_a.wav", AudioItem.TrackType.FILE);
        byte[] asset;
        // The expected bytes are read straight from the asset that the service is told to copy.
        try (InputStream in = this.host.app.getAssets().open(FOLDER + "/tone_a.wav")) {
            asset = in.readAllBytes();
        }
        // The three arrays are parallel: index i pairs a sound type with its public folder and its
        // MediaStore flag column.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(tone, types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // Each pass inserts exactly one row, so pass i checks row i.
            ContentValues row = this.media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (String flag : flags) {
                // Only the flag of the current type is true and the other two are false; the
                // flag's name is the failure message.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            // The default URI for the type points at the row this pass inserted; on the first
            // pass, the ringtone URI ends in id 1.
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, types[i])));
        }
    }

    @Test
    public void copiesADownloadableTrackFromItsUrlOrTheCache() throws Exception {
        // The served bytes end in 1 and the cached bytes end in 2, so the copied file shows which
        // source was used.
        byte[] served = {'R', 'I', 'F', 'F', 1};
        // Port 0 lets the system pick a free port on the loopback address; a backlog of 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body, so the client reads exactly five bytes.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        // The URL is built from the port the server actually bound; its last path segment matches
        // the name of the copy checked below.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_e.wav";
        AudioItem item = new AudioItem("Downloadable tone", "", url, AudioItem.TrackType.URL);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_e.wav");
        try {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(item, RingtoneManager.TYPE_NOTIFICATION));
            assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
        } finally {
            // Stopping in finally frees the port even when an assert fails; after this the URL can
            // no longer be fetched.
            server.stop(0);
        }
        // With the server gone, a downloaded copy is used; without one, nothing is set.
        byte[] cached = {'R', 'I', 'F', 'F', 2};
        // The cached copy is written directly at the path getCacheFile gives for this URL.
        File cacheFile = AudioCacheService.getCacheFile(this.host.app, url);
        // The cache folder may not exist yet, so its parent folders are created first.
        cacheFile.getParentFile().mkdirs();
        Files.write(cacheFile.toPath(), cached);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(item, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(cached, Files.readAllBytes(copy.toPath()));
        // The delete must succeed, so that the next call finds neither a server nor a cached copy.
        assertTrue(cacheFile.delete());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(item, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamOrMissingFileGivesError() throws Exception {
        AudioItem live = new AudioItem("Live tone stream", "", "http://localhost:8000/live", AudioItem.TrackType.LIVE);
        // A live stream and an asset that does not exist both answer with BROADCAST_ERROR.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(live, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.FILE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(missing, RingtoneManager.TYPE_ALARM));
        // Neither failure inserts a row or sets a default sound.
        assertTrue(this.media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void glideDecodesWithArgb8888() throws Exception {
        // A JPEG has no alpha, so Glide's default format (prefer RGB_565) would decode it as RGB_565.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 RGB image, which has no alpha channel, is encoded as JPEG bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A one-element array lets the anonymous target hand the decoded bitmap back to the test.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(this.host.app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes asynchronously, so the test waits for the target to be called.
        this.host.waitFor(() -> decoded[0] != null);
        // ARGB_8888 instead of RGB_565 shows that the app's Glide configuration changes the
        // default decode format.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
