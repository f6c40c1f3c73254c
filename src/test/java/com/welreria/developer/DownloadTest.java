/*
 * Robolectric tests of downloading, both through the Audio451761 screen's row menu and by sending
 * intents straight to FileDownloader, served by a JDK HttpServer on the loopback. setUp registers
 * a receiver on the local broadcast bus that records every FileDownloader broadcast in order.
 * startHost replaces the MediaPlayer info provider with one that records each data source, so
 * tests can assert on both lists. Downloads that must stay running use blocking(): entered opens
 * after the first MiB is sent, and release lets the rest through. Menu tests long-press a laid-out
 * row, find the menu entry by its string and click it, running the host after each step.
 */
package com.welreria.developer;

import static com.welreria.developer.CacheItem.CacheState.DOWNLOADED;
import static com.welreria.developer.CacheItem.CacheState.NONE;
import static com.welreria.developer.CacheItem.CacheState.PLAYING;
import static com.welreria.developer.CacheItem.CacheState.QUEUED;
import static com.welreria.developer.CacheItem.CacheState.STOPPED;
import static com.welreria.developer.FileDownloader.*;
import static com.welreria.developer.R.string.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Downloads: the row menu's download and playback entries, FileDownloader by intent, the cache records. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Cache records and the player's current item are keyed by this URL. open() serves it on port
     * 8000.
     */
    private static final String TONE_E = "http://localhost:8000/tone_e.wav";
    /**
     * The key used for row 0's cache record.
     */
    private static final String TONE_D = "tone_d.wav";
    /**
     * 1 MiB, 1048576 bytes.
     */
    private static final int MIB = 1 << 20;
    private static final byte[] TONE = "RIFF-tone-e".getBytes();

    private AppHost host;
    private Activity screen;
    private HttpServer server;
    /**
     * Counted down by blocking() once the first MiB has been flushed, that is, once the download
     * is surely running.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    /**
     * Counted down by stopDownloader or tearDown. Until then blocking() holds back the rest of the
     * body, for at most 5 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * These lists are appended by callbacks while conditions and assertions iterate them.
     * Copy-on-write lists let both happen at once.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // cacheSyncMatchesRecordsToFilesAndPlayer switches storage to removed to change the
        // result, so each test starts with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The current playlist is static and would otherwise carry over from an earlier test.
        Audio451761_PlaylistManager.setCurrentPlaylist(null);
        startHost();
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADING);
        for (String action : new String[] {BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent filter rejects any intent carrying a category the filter lacks, so this lets
        // broadcasts that carry DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting in blocking() at once instead of after up to 5 s. Stopping
        // the server frees its port for the next test's bind.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    // Jobs: the row menu of Audio451761 (row 0 an asset, row 1 the downloadable http file).

    @Test
    public void rowMenuDownloadPutsTheFileInTheCache() throws Exception {
        open(body("audio/wav", TONE));
        assertArrayEquals(TONE, Files.readAllBytes(download().toPath()));
        // Once the file is downloaded, the row's menu offers deletion.
        assertTrue(offered(1, audio_context_menu_delete_download));
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysOnceDownloaded() throws Exception {
        open(body("audio/wav", TONE));
        choose(1, audio_context_menu_download_and_play);
        waitFor(() -> audio().isPlaying());
        assertEquals(TONE_E, audio().getCurrentItem().uri);
        assertEquals(DOWNLOADED, cache().getCacheItem(TONE_E).state);
        // The last data source given to the player is the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(cachedFile().getAbsolutePath()), last(sources));
    }

    @Test
    public void rowMenuCancelStopsARunningDownload() throws Exception {
        open(blocking());
        choose(1, audio_context_menu_download);
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // The record stays QUEUED for as long as the download runs.
        assertEquals(QUEUED, cache().getCacheItem(TONE_E).state);
        choose(1, audio_context_menu_cancel_download);
        stopDownloader();
        assertEquals(NONE, cache().getCacheItem(TONE_E).state);
        File file = AudioCacheService.getCacheFile(screen, TONE_E);
        // Neither the finished file nor its ".part" remains.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        assertTrue(offered(1, audio_context_menu_download));
    }

    @Test
    public void rowMenuDeleteRemovesTheDownloadedFile() throws Exception {
        open(body("audio/wav", TONE));
        File file = download();
        choose(1, audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertEquals(NONE, cache().getCacheItem(TONE_E).state);
        assertNull(cache().getCacheItem(TONE_E).cachedPath);
        assertTrue(offered(1, audio_context_menu_download));
    }

    @Test
    public void rowMenuResetPositionRewindsAndClearsTheSavedPosition() throws Exception {
        open(null);
        cache().setPlaybackPosition(TONE_E, 1500);
        cache().setPlaybackPosition(TONE_D, 1500);
        // Row 0 is left STOPPED, so resetting it later touches only its saved position.
        cache().setStatus(TONE_D, STOPPED);
        // The playing track: the player seeks back too.
        choose(1, audio_context_menu_play);
        waitFor(() -> audio().isPlaying());
        // 1000 ms of looper time moves playback to at least 900 ms, as the next assertion
        // requires.
        host.runFor(1000);
        assertTrue(audio().getPosition() >= 900);
        choose(1, audio_context_menu_reset_position);
        // The player seeks back to near zero and the saved position becomes 0.
        assertTrue(audio().getPosition() < 300);
        assertEquals(0, cache().getCacheItem(TONE_E).playbackPosition);
        // A track left stopped: only its saved position.
        choose(0, audio_context_menu_reset_position);
        assertEquals(0, cache().getCacheItem(TONE_D).playbackPosition);
        // Resetting row 0 does not change which track is current.
        assertEquals(TONE_E, audio().getCurrentItem().uri);
    }

    @Test
    public void rowMenuPlayPauseResumeStop() throws Exception {
        open(null);
        choose(1, audio_context_menu_play);
        waitFor(() -> audio().isPlaying());
        assertEquals(TONE_E, audio().getCurrentItem().uri);
        choose(1, audio_context_menu_pause);
        assertTrue(audio().isPaused());
        choose(1, audio_context_menu_resume);
        assertTrue(audio().isPlaying());
        choose(1, audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, audio().getState());
        assertTrue(offered(1, audio_context_menu_play));
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() throws Exception {
        open(body("audio/wav", TONE));
        File file = download();
        choose(1, audio_context_menu_play);
        waitFor(() -> audio().isPlaying());
        // Playing a downloaded track does not stream; it plays the cached file.
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), last(sources));
    }

    @Test
    public void cacheRecordsSurviveARestartAndTakeInTheOldScreenFile() throws Exception {
        AudioCacheService before = cache();
        // switchTo selects the record file the service writes to. 700 goes to the old per-screen
        // file and 1200 to the shared one.
        before.switchTo("Audio451761_cache.dat");
        before.setPlaybackPosition(TONE_E, 700);
        before.setStatus(TONE_D, STOPPED);
        before.switchTo("audio_cache.dat");
        before.setPlaybackPosition(TONE_E, 1200);
        // A new host means new service instances, which must read the records back from disk.
        startHost();
        open(null);
        // The shared file's 1200 wins over the old file's 700. TONE_D's STOPPED state, found only
        // in the old file, is taken in, and the old file is deleted.
        assertEquals(1200, cache().getCacheItem(TONE_E).playbackPosition);
        assertEquals(STOPPED, cache().getCacheItem(TONE_D).state);
        assertFalse(host.app.getFileStreamPath("Audio451761_cache.dat").exists());
        // What was merged is saved in the shared file.
        startHost();
        assertEquals(STOPPED, cache().getCacheItem(TONE_D).state);
    }

    // Jobs: FileDownloader on its own.

    @Test
    public void fileDownloaderReportsDownloadingProgressAndDownloaded() throws Exception {
        // 2097252 bytes, a little more than one 2 MiB progress step.
        byte[] data = new byte[2 * MIB + 100];
        Arrays.fill(data, (byte) 7);
        // Port 0 lets the system pick a free port. serve returns the base URL with the real port.
        String url = serve(0, body("audio/wav", data)) + "/a.wav";
        deliver(downloadIntent(url));
        waitFor(() -> count(BROADCAST_DOWNLOADED) == 1);
        // Exactly one PROGRESS is sent, at 2 MiB. The last 100 bytes do not reach another step.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), actions());
        for (Intent broadcast : broadcasts) {
            assertEquals(url, broadcast.getStringExtra(EXTRA_FROM_URI));
            assertEquals("mine", broadcast.getStringExtra("caller"));
        }
        assertEquals(target().getAbsolutePath(), broadcasts.get(2).getStringExtra(EXTRA_TO_PATH));
        assertEquals(data.length, broadcasts.get(1).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(data, Files.readAllBytes(target().toPath()));
        // A cancel that matches no download is no download of its own: the next one follows without an error.
        cancel(url + "?other", 0L);
        deliver(downloadIntent(url));
        waitFor(() -> count(BROADCAST_DOWNLOADED) == 2);
        assertEquals(0, count(BROADCAST_ERROR));
    }

    @Test
    public void fileDownloaderWithoutOverwriteKeepsTheExistingFile() throws Exception {
        String url = serve(0, body("audio/wav", TONE)) + "/a.wav";
        Files.write(target().toPath(), "old".getBytes());
        // With overwrite off and the target already present, only DOWNLOADED is sent, naming the
        // old file unchanged.
        deliver(downloadIntent(url).putExtra(EXTRA_OVERWRITE, false));
        waitFor(() -> count(BROADCAST_DOWNLOADED) == 1);
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), actions());
        assertEquals(target().getAbsolutePath(), broadcasts.get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals("old", new String(Files.readAllBytes(target().toPath())));
    }

    @Test
    public void fileDownloaderCancelStopsTheDownload() throws Exception {
        String url = serve(0, blocking()) + "/a.wav";
        deliver(downloadIntent(url).putExtra(EXTRA_TIMESTAMP, 1000L));
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // The cancel is answered at once with one CANCELLED for the running URL.
        cancel(url, 1000L);
        assertEquals(1, count(BROADCAST_CANCELLED));
        assertEquals(url, last(broadcasts).getStringExtra(EXTRA_FROM_URI));
        stopDownloader();
        // The worker's own CANCELLED, awaited by stopDownloader, carries the caller's extra.
        assertEquals("mine", last(only(BROADCAST_CANCELLED)).getStringExtra("caller"));
        assertEquals(0, count(BROADCAST_DOWNLOADED));
        assertFalse(target().exists() || new File(target().getPath() + ".part").exists());
    }

    @Test
    public void fileDownloaderReportsHttpErrorsAndUnacceptableTypesAsError() throws Exception {
        String base = serve(0, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // Length -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                body("text/html", TONE).handle(exchange);
            }
        });
        deliver(downloadIntent(base + "/missing"));
        waitFor(() -> count(BROADCAST_ERROR) == 1);
        // The page downloads, but its type is on the refused list, so it ends in an error.
        deliver(refusing(downloadIntent(base + "/page"), "text/html"));
        waitFor(() -> count(BROADCAST_ERROR) == 2);
        List<Intent> errors = only(BROADCAST_ERROR);
        assertEquals(base + "/missing", errors.get(0).getStringExtra(EXTRA_FROM_URI));
        assertEquals("mine", errors.get(0).getStringExtra("caller"));
        assertEquals("Unacceptable content-type.", errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(0, count(BROADCAST_DOWNLOADED));
        assertFalse(target().exists());
    }

    // Rules.

    @Test
    public void cancelMatchesTheRunningUriAndANotEarlierTimestamp() throws Exception {
        String url = serve(0, blocking()) + "/a.wav";
        deliver(downloadIntent(url).putExtra(EXTRA_TIMESTAMP, 1000L));
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // 999 is earlier than the download's 1000, the URL differs, and an empty URL is not null,
        // so none of these three cancels.
        cancel(url, 999L);
        cancel(url + "?other", 1000L);
        cancel("", 0L);
        assertEquals(0, count(BROADCAST_CANCELLED));
        // A zero timestamp skips the check, a later one passes, a null URI cancels whatever runs.
        cancel(url, 0L);
        cancel(url, 1001L);
        cancel(null, 0L);
        // So does a cancel with no extras at all.
        deliver(new Intent(ACTION_DOWNLOAD_CANCEL, null, host.app, FileDownloader.class));
        List<Intent> cancelled = only(BROADCAST_CANCELLED);
        assertEquals(4, cancelled.size());
        for (Intent broadcast : cancelled) {
            assertEquals(url, broadcast.getStringExtra(EXTRA_FROM_URI));
        }
        stopDownloader();
    }

    @Test
    public void progressIsReportedEveryTwoMiBOrFivePercentWhenLarger() throws Exception {
        String base = serve(0, exchange -> {
            // The path is the body size in MiB, which is also declared as the content length.
            int mib = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, (long) mib * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < mib; i++) {
                    out.write(new byte[MIB]);
                }
            }
        });
        deliver(downloadIntent(base + "/5"));
        waitFor(() -> count(BROADCAST_DOWNLOADED) == 1);
        // 5 MiB is under 40 MiB, so the step is 2 MiB: reports at 2 and 4 MiB.
        assertSteps(2, 2 * MIB);
        broadcasts.clear();
        deliver(downloadIntent(base + "/45"));
        waitFor(() -> count(BROADCAST_DOWNLOADED) == 1);
        // 45 MiB: 5% is 45 × 1048576 / 20 = 2359296 bytes, more than 2 MiB, so there are about 20
        // steps. The test demands at least 19.
        assertSteps(19, 45 * MIB / 20);
        // Removes the 45 MiB file from the cache directory.
        target().delete();
    }

    @Test
    public void contentTypeCheckIgnoresParametersAndCaseAndAcceptsNone() throws Exception {
        String base = serve(0, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /none sends no Content-Type, /wav sends audio/wav, and any other path sends a
            // mixed-case type with a parameter.
            body(path.equals("/none") ? null : path.equals("/wav") ? "audio/wav" : "Audio/MPEG; charset=binary", TONE).handle(exchange);
        });
        for (String path : new String[] {"/mpeg", "/none", "/wav"}) {
            // Only audio/mpeg is refused, so /mpeg must fail despite its case and parameter, while
            // /none and /wav succeed.
            deliver(refusing(downloadIntent(base + path), "audio/mpeg"));
        }
        waitFor(() -> count(BROADCAST_DOWNLOADED) + count(BROADCAST_ERROR) == 3);
        assertEquals(base + "/mpeg", only(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_FROM_URI));
        List<Intent> done = only(BROADCAST_DOWNLOADED);
        assertEquals(base + "/none", done.get(0).getStringExtra(EXTRA_FROM_URI));
        // Completions arrive in delivery order: /none, then /wav.
        assertEquals(base + "/wav", done.get(1).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void cacheSyncMatchesRecordsToFilesAndPlayer() throws Exception {
        // Serves TONE_E for the re-queued download below.
        serve(8000, body("audio/wav", TONE));
        // Left by an earlier run: a PLAYING track that no longer plays, a DOWNLOADED record without a file.
        cache().setStatus(TONE_D, PLAYING);
        cache().setStatus(TONE_E, DOWNLOADED);
        ActivityController<Audio451761> controller = Robolectric.buildActivity(Audio451761.class).setup();
        // The DOWNLOADED record with no file drops to NONE. The PLAYING record, with nothing
        // playing, becomes STOPPED.
        waitFor(() -> cache().getCacheItem(TONE_E).state == NONE);
        assertEquals(STOPPED, cache().getCacheItem(TONE_D).state);
        // A download left queued starts again when the screen comes back.
        cache().setStatus(TONE_E, QUEUED);
        restart(controller);
        waitFor(() -> cache().getCacheItem(TONE_E).state == DOWNLOADED);
        assertTrue(cachedFile().exists());
        // A DOWNLOADED record whose file exists is marked kept; without external storage it is not.
        restart(controller);
        waitFor(() -> cache().getCacheItem(TONE_E).downloaded);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        restart(controller);
        // With storage removed, the same record loses its downloaded flag.
        waitFor(() -> !cache().getCacheItem(TONE_E).downloaded);
    }

    // Helpers.

    private void startHost() {
        host = new AppHost();
        // Same 2000 ms duration as AppHost's provider, but each source is also recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
    }

    /** Opens Audio451761, port 8000 served by handler (unless null). */
    private void open(HttpHandler handler) throws Exception {
        // Without a handler no server is started. The tests that pass null still play or edit
        // records, and the shadow player fetches nothing.
        if (handler != null) {
            serve(8000, handler);
        }
        screen = host.launch("Audio451761");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is filled asynchronously, so the method waits until both rows exist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    private void restart(ActivityController<Audio451761> controller) {
        controller.pause().stop();
        host.run();
        // Started intents are delivered after the stop and again after the resume.
        controller.restart().resume();
        host.run();
    }

    /** Long-presses a row; returns the list of the context menu it shows. */
    private ListView menu(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        // Measuring and laying out at 1080×1920 makes the RecyclerView create view holders. Before
        // that, findViewHolderForAdapterPosition finds none.
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        host.run();
        // The menu is the most recently shown AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private int indexOf(ListView items, int title) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text against the string resource. The method
            // returns -1 when none matches.
            if (host.app.getString(title).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    private boolean offered(int row, int title) {
        return indexOf(menu(row), title) >= 0;
    }

    /** Picks an entry of a row's context menu. */
    private void choose(int row, int title) {
        ListView items = menu(row);
        int index = indexOf(items, title);
        assertTrue(host.app.getString(title) + " not offered", index >= 0);
        // The click goes to the list with no item view, using the adapter's id for the entry.
        items.performItemClick(null, index, items.getAdapter().getItemId(index));
        host.run();
    }

    /** Downloads row 1 through its menu; returns the cached file. */
    private File download() throws Exception {
        choose(1, audio_context_menu_download);
        waitFor(() -> cache().getCacheItem(TONE_E).state == DOWNLOADED);
        assertTrue(cachedFile().exists());
        return cachedFile();
    }

    private File cachedFile() {
        // The record holds a stored path that getCachedPath turns into the file's full path.
        return new File(cache().getCachedPath(cache().getCacheItem(TONE_E).cachedPath));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /** Waits for the condition (see AppHost.waitFor), failing when it does not come true. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        host.waitFor(condition);
        // host.waitFor returns quietly on timeout, so the condition is checked again here.
        assertTrue(condition.getAsBoolean());
    }

    private String serve(int port, HttpHandler handler) throws IOException, InterruptedException {
        // bind retries every 100 ms while an earlier test's server still holds the port.
        server = AppHost.bind(port);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static HttpHandler body(String type, byte[] data) {
        return exchange -> {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            // Declares the exact length, then writes the whole body.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        };
    }

    /** Sends 1 MiB of 3, then holds the rest back until released (at most 5 s). */
    private HttpHandler blocking() {
        return exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // Declares 3 MiB but sends only 1 MiB before waiting, so the download is stuck
                // mid-body until released.
                exchange.sendResponseHeaders(200, 3 * MIB);
                out.write(new byte[MIB]);
                out.flush();
                entered.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[2 * MIB]);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
        };
    }

    private File target() {
        // The FileDownloader tests all download to a.wav in the app's cache directory.
        return new File(host.app.getCacheDir(), "a.wav");
    }

    private Intent downloadIntent(String url) {
        // The "caller" extra is not used by the download; the tests check it comes back on the
        // broadcasts.
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_TO_PATH, target().getPath()).putExtra("caller", "mine");
    }

    private static Intent refusing(Intent intent, String type) {
        return intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList(type)));
    }

    private void deliver(Intent intent) {
        // startService only records the intent. host.run hands it to onStartCommand.
        host.app.startService(intent);
        host.run();
    }

    private void cancel(String url, long timestamp) {
        deliver(new Intent(ACTION_DOWNLOAD_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, timestamp));
    }

    /**
     * Does what the system does when FileDownloader stops itself on a cancel (destroys it, dropping the intents it
     * had queued), lets the held-back download go on, and waits for the worker's own CANCELLED.
     */
    private void stopDownloader() throws InterruptedException {
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel must have made the service stop itself.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // The count is taken before the worker is released, so only the worker's own CANCELLED is
        // awaited.
        int cancelled = count(BROADCAST_CANCELLED);
        // Robolectric does not destroy a self-stopped service, so onDestroy is called by hand.
        downloader.onDestroy();
        release.countDown();
        waitFor(() -> count(BROADCAST_CANCELLED) == cancelled + 1);
    }

    /** At least minSteps PROGRESS broadcasts, each once another threshold bytes were read (reads are 8 KiB at most). */
    private void assertSteps(int minSteps, int threshold) {
        List<Intent> steps = only(BROADCAST_PROGRESS);
        assertTrue(steps.size() >= minSteps);
        long reported = 0;
        for (Intent step : steps) {
            long bytes = step.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            // Each gap must reach the threshold but overshoot it by less than one 8 KiB read. For
            // a 2 MiB step, a report lies 2097152 to 2105343 bytes after the last one.
            assertTrue(bytes - reported >= threshold && bytes - reported < threshold + 8192);
            reported = bytes;
        }
    }

    private List<String> actions() {
        return broadcasts.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private List<Intent> only(String action) {
        return broadcasts.stream().filter(broadcast -> action.equals(broadcast.getAction())).collect(Collectors.toList());
    }

    private int count(String action) {
        return only(action).size();
    }

    /**
     * Throws on an empty list. Callers use it only after something was recorded.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
