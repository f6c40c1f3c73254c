/*
 * Robolectric tests of the three screens' track lists, the Audio451760 manager that loads, expands
 * and saves its list, the shuffle and repeat controls, and the row menu; direct tests of Playlist,
 * PlaylistExpander and PlaylistLoader follow. start() launches a screen through its launcher entry
 * and records its controller in opened. open() then waits until the list has rows and, on
 * Audio451760, until the manager has reported PLAYLIST_SAVED. listen() turns the managers' local
 * broadcasts into "ACTION STATUS" strings that tests compare in order. close() clears events and,
 * for Audio451760, waits for the save that destroying it produces; the release latch holds the
 * slow playlist request until the test or tearDown lets it go.
 */
package com.welreria.developer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welreria.developer.Playlist.AdvanceReason;
import com.welreria.developer.Playlist.PlaylistExpander;
import com.welreria.developer.Playlist.PlaylistLoader;
import com.welreria.developer.Playlist.RepeatMode;
import com.welreria.developer.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Playlists: the screens' lists, the expandable screen's manager, shuffle and repeat, row tap and row menu; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Class names of the three screens, matched against the launcher entries and used to build
     * each manager's action prefix.
     */
    private static final String[] SCREENS = { "Audio451759", "Audio451760", "Audio451761" };
    /**
     * Prefix of the Audio451760 manager's intents: requests add "action." and broadcasts add
     * "broadcast.".
     */
    private static final String MANAGER = "com.welreria.developer.Audio451760.PlaylistManager.";
    private static final String EXTRA = "com.welreria.developer.PlaylistManager.extra.";
    /**
     * The file name the Audio451760 manager loads from and saves to in the app's files directory.
     */
    private static final String FILE = "Audio451760_playlist.json";
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private AppHost host;
    /** The expandable screen's manager broadcasts, as "ACTION STATUS". */
    private final List<String> events = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Counted down in expansionRules and again in tearDown, so the server thread held on slow.m3u
     * returns even if the test fails first.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() {
        // The manager's current playlist is static and would otherwise carry over from an earlier
        // test.
        Audio451760_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // Registered before any screen opens, so the first load's broadcasts are recorded.
        listen(MANAGER, events);
    }

    /** Adds the manager's broadcasts to the list, as "ACTION STATUS". */
    private void listen(final String manager, final List<String> into) {
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions a manager may send, each under its own prefix.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(manager + "broadcast." + action);
        }
        // A filter must hold every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts that include it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast.", which has 10 characters. For example, an ERROR
                // broadcast with status CANCELLED_LOADING is recorded as "ERROR
                // CANCELLED_LOADING", and one without a status as just its action.
                into.add(intent.getAction().substring(manager.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Closes the screens left open, so that their manager work ends within the test. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> c : opened) {
            // Screens already closed by a test are skipped, since destroying twice would fail.
            if (!c.get().isDestroyed()) {
                close(c);
            }
        }
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Job: each screen lists one row per track (title, description); reopened while its track plays, it marks that row. */
    @Test
    public void screensListTheirTracksAndMarkTheCurrentOne() throws Exception {
        // Each entry is a screen name followed by its expected rows as "title|description", in
        // list order.
        String[][] screens = {
                { "Audio451759", "Tone A|A 440 Hz tone", "Tone E|A 659 Hz tone", "Live tone stream|The stand-in server's live stream" },
                { "Audio451760", "Tone C|A playlist of two tones", "Tone G|A playlist of two tones" },
                { "Audio451761", "Tone D|A 587 Hz tone", "Downloadable tone|A tone file on the stand-in server" } };
        for (String[] screen : screens) {
            List<String> tracks = asList(screen).subList(1, screen.length);
            Activity a = open(screen[0]);
            assertEquals(screen[0], tracks, rows(a));
            // Row 1 is tapped so it plays. After the screen is closed and reopened, that row alone
            // carries "|Playing".
            row(a, 1).performClick();
            host.run();
            close();
            assertEquals(screen[0], tracks.get(1) + "|Playing", rows(open(screen[0])).get(1));
            close();
        }
    }

    /** Job: the expandable screen goes through its manager: not found, expand and save; a fresh load next time; refresh expands again under its spinner. */
    @Test
    public void expandableScreenLoadsExpandsAndSavesThroughItsManager() throws Exception {
        Activity a = open("Audio451760");
        // The first open finds no saved file (NOT_FOUND), expands the tracks, then saves the
        // result.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        List<String> tracks = rows(a);
        assertEquals(2, tracks.size());
        close();
        a = open("Audio451760");
        // The second open reads the saved file back as a fresh load and saves again, with the same
        // rows.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(tracks, rows(a));
        // Refresh's action view is expanded while the expand runs and collapsed once the save is
        // reported.
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        events.clear();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(tracks, rows(a));
    }

    /** Job: shuffle and repeat by buttons and submenus: indicators, toasts, preferences, the next start; next/previous move the selection. */
    @Test
    public void shuffleAndRepeatSteerTheSelectionAndComeBack() throws Exception {
        // The service holds another screen's list, so next and previous stay on the screen.
        host.service(AudioService.class).setPlaylist(list("other", "elsewhere.wav"));
        // The screens store their playback modes in this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = host.app.getSharedPreferences("com.welreria.developer.AudioActivity", Context.MODE_PRIVATE);
        for (String screen : SCREENS) {
            // Cleared for each screen, so each one starts sequential with repeat off.
            prefs.edit().clear().commit();
            Activity a = open(screen);
            int last = rows(a).size() - 1;
            ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
            ImageButton repeat = a.findViewById(R.id.indicator_repeat);
            // The shuffle indicator's filter while off, used as the unlit reference for both
            // indicators.
            ColorFilter dim = shuffle.getColorFilter();
            // Each tap must show its toast. Repeat cycles from off to one track, shown by the
            // repeat-one icon, and then to all tracks.
            tap(shuffle, R.string.audio_shuffle_is_on);
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertNotEquals(dim, shuffle.getColorFilter());
            tap(repeat, R.string.repeating_current_song);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            tap(repeat, R.string.repeating_all_songs);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            ColorFilter lit = repeat.getColorFilter();
            assertNotEquals(dim, lit);
            // Shuffled, one round of next visits every row once.
            HashSet<Integer> visited = new HashSet<>();
            // Last+1 taps of Next from no selection must mark every row exactly once; a -1 would
            // mean a tap left nothing marked.
            for (int i = 0; i <= last; i++) {
                a.findViewById(R.id.next).performClick();
                visited.add(marked(a));
            }
            assertEquals(screen, last + 1, visited.size());
            assertFalse(visited.contains(-1));
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(dim, shuffle.getColorFilter());
            close();

            // Reopened, the screen restores repeat-all from the preferences: the repeat indicator
            // is lit and shows the plain repeat icon.
            a = open(screen);
            repeat = a.findViewById(R.id.indicator_repeat);
            assertEquals(screen, lit, repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Previous from no selection marks the last row, and Next from there wraps to row 0
            // under repeat all. With repeat off, Previous at row 0 stays put.
            a.findViewById(R.id.prev).performClick();
            assertEquals(last, marked(a));
            a.findViewById(R.id.next).performClick();
            assertEquals("repeat all wraps", 0, marked(a));
            shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
            assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
            a.findViewById(R.id.prev).performClick();
            assertEquals("repeat off stops at the first row", 0, marked(a));
            close();
        }
    }

    /** Job: a row tap plays that row; a long press opens the row menu: the screen's entries, then the cache and play entries that apply. */
    @Test
    public void rowTapPlaysItAndLongPressOpensItsMenu() throws Exception {
        AudioService audio = host.service(AudioService.class);
        // The last row: an asset or a live stream is played; a downloadable file is also downloaded.
        List<List<Integer>> lastRow = asList(asList(6, 4, 14), asList(6, 4, 14), asList(6, 4, 11, 12, 14));
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(SCREENS[s]);
            RecyclerView list = a.findViewById(R.id.recycler);
            row(a, 0).performClick();
            host.run();
            // Tapping row 0 makes the service play that row's uri.
            assertEquals(SCREENS[s], ((PlaylistAdapter) list.getAdapter()).getItem(0).uri, audio.getCurrentItem().uri);
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            // The last row's menu is read before row 0's; row 0 is the playing row, so its menu
            // ends with groups 16, 17 and 18.
            assertEquals(SCREENS[s], lastRow.get(s), groups(longPress(row(a, list.getAdapter().getItemCount() - 1))));
            AlertDialog menu = longPress(row(a, 0));
            assertEquals(SCREENS[s], asList(6, 4, 16, 17, 18), groups(menu));
            // Clicking the first entry in group 16 pauses playback, and row 0 then shows
            // "|Paused".
            menu.getListView().performItemClick(null, groups(menu).indexOf(16), 0);
            host.run();
            assertEquals(AudioService.PlayerState.Paused, audio.getState());
            assertTrue(rows(a).get(0).endsWith("|Paused"));
            close();
        }
    }

    /** Error path: CANCEL stops the load that is running and the expand queued behind it. */
    @Test
    public void cancelStopsARunningLoadAndExpand() throws Exception {
        // A named pipe takes the saved file's place. Reading it blocks until a writer opens it, so
        // the load stays running. The test needs an mkfifo command on the host.
        final File fifo = new File(host.app.getFilesDir(), FILE);
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // start() rather than open(), since open() would wait for a list that never fills while
        // the load is blocked.
        Activity a = start("Audio451760");
        // The load blocks reading the saved file until something writes it.
        host.waitFor(() -> Audio451760_PlaylistManager.getStatus(host.app) == PlaylistStatus.LOADING);
        // Refresh queues an expand behind the blocked load, and CANCEL is sent while both are
        // pending.
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio451760_PlaylistManager.class));
        host.run();
        // Writing to the pipe unblocks the load so it can end. The FutureTask wraps the write
        // because Files.write throws checked exceptions, and the daemon flag keeps the thread from
        // holding the JVM open.
        Thread writer = new Thread(new FutureTask<>(() -> Files.write(fifo.toPath(), "{}".getBytes())));
        writer.setDaemon(true);
        writer.start();
        host.waitFor(() -> events.size() >= 2);
        // The load and the queued expand each end with their own cancel status, in that order, and
        // no list reaches the screen.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.subList(0, 2));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals(0, rows(a).size());
    }

    /** Error path: on each screen's manager, a saved file that can't be read back ends its load as ERROR_LOADING; an EXPAND after a CANCEL ends as CANCELLED_EXPANDING alone. */
    @Test
    public void managersEndAFailedLoadAndACancelledExpandWithTheirOwnStatus() throws Exception {
        // broken.json can't be parsed; good.json is a valid saved list written through
        // PlaylistLoader.
        Files.write(new File(host.app.getFilesDir(), "broken.json").toPath(), "not json".getBytes());
        new PlaylistLoader(list("p", "a.wav")).save(host.app, "good.json");
        for (String screen : SCREENS) {
            String manager = "com.welreria.developer." + screen + ".PlaylistManager.";
            List<String> heard = new ArrayList<>();
            listen(manager, heard);
            Class<?> cls = Class.forName("com.welreria.developer." + screen + "_PlaylistManager");
            // Each request is an action and a file name; CANCEL and EXPAND carry a null file name.
            String[][] requests = { { "LOAD", "broken.json" }, { "LOAD", "good.json" }, { "CANCEL", null }, { "EXPAND", null }, { "SAVE", "good.json" } };
            for (String[] request : requests) {
                // The cancel is taken at once: it waits for the loads to end.
                host.waitFor(() -> !"CANCEL".equals(request[0]) || heard.size() >= 2);
                // The manager class is looked up by name, so the same steps run against each
                // screen's manager.
                host.app.startService(new Intent(manager + "action." + request[0], null, host.app, cls).putExtra(EXTRA + "FILENAME", request[1]));
                host.run();
            }
            host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
            // The two loads end in order, the EXPAND after CANCEL gives only CANCELLED_EXPANDING,
            // and SAVE still succeeds.
            assertEquals(screen, asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING", "PLAYLIST_SAVED"), heard);
        }
    }

    /** Rule: expansion of remote .m3u and .pls: relative locations, titles, live lengths, order; unreadable or cancelled gives no list. */
    @Test
    public void expansionRules() throws Exception {
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio451760_track_types, R.array.Audio451760_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio451759_track_types, R.array.Audio451759_track_files));
        final CountDownLatch asked = new CountDownLatch(1);
        // Port 0 on the loopback address lets the system pick a free port; base is built from it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final Map<String, String> bodies = new HashMap<>();
        // In mix.m3u, #EXTINF -1 marks a live entry, and the relative songs/one.mp3 resolves
        // against the list's URL. Its empty title falls back to the track's own title, Mix.
        bodies.put("/lists/mix.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n#EXTINF:3,\nsongs/one.mp3\n");
        // station.pls lists File2 before File1 and gives Length1=-1; the expected result orders
        // entries by number and treats entry 1 as live.
        bodies.put("/lists/station.pls", "[playlist]\nFile2=two.mp3\nTitle2=Two\nFile1=air\nTitle1=On air\nLength1=-1\nNumberOfEntries=2\n");
        bodies.put("/lists/slow.m3u", "late.mp3\n");
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().endsWith("slow.m3u")) {
                asked.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Unknown paths get 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.getBytes().length : -1);
            exchange.getResponseBody().write(body != null ? body.getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        Playlist p = new PlaylistExpander("x", "X").setTracks(new String[] { "first.wav", base + "mix.m3u", base + "station.pls" },
                new String[] { "First", "Mix", "Station" }, new String[] { "d1", "d2", "d3" }, new String[] { "file", "playlist", "playlist" }).build();
        // Every expanded entry keeps the description of the track it came from; the plain
        // first.wav stays a single FILE entry.
        assertEquals(asList("First|d1|first.wav|FILE", "Radio|d2|http://127.0.0.1/live|LIVE", "Mix|d2|" + base + "songs/one.mp3|URL",
                "On air|d3|" + base + "air|LIVE", "Two|d3|" + base + "two.mp3|URL"), describe(p));
        // A 404 list gives no playlist at all.
        assertNull(expander(base + "gone.m3u").build());

        final PlaylistExpander slow = expander(base + "slow.m3u");
        FutureTask<Playlist> task = new FutureTask<>(slow::build);
        new Thread(task).start();
        // The latch confirms the request reached the server, where it is held, before cancel() is
        // called while build() is running.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        assertTrue(slow.isRunning());
        slow.cancel();
        release.countDown();
        // After the server is released, the cancelled build returns null and the expander reports
        // it is no longer running.
        assertNull(task.get(5, TimeUnit.SECONDS));
        assertFalse(slow.isRunning());
    }

    /** Rule: the manager's LOAD is fresh within the age limit, stale when older or dated ahead, never stale without a limit. */
    @Test
    public void savedListIsStaleByAge() throws Exception {
        new PlaylistLoader(list("Audio451760", "a.wav")).save(host.app, FILE);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        long saved = json.getLong("timestamp");
        // Pairs of file age and MAX_AGE_MILLISECS. For example, 2*DAY against a one-day limit is
        // stale; a limit of 0 means no limit; and -HOUR dates the file an hour ahead of its save,
        // which also counts as stale.
        long[][] ageAndLimit = { { HOUR, DAY }, { 2 * DAY, DAY }, { 2 * DAY, 0 }, { -HOUR, DAY } };
        String[] expected = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE" };
        for (int i = 0; i < expected.length; i++) {
            // The timestamp is rewritten as the original save time minus the age, and the rest of
            // the JSON stays unchanged.
            Files.write(file.toPath(), json.put("timestamp", saved - ageAndLimit[i][0]).toString().getBytes());
            events.clear();
            host.app.startService(new Intent(MANAGER + "action.LOAD", null, host.app, Audio451760_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", ageAndLimit[i][1]));
            host.run();
            host.waitFor(() -> !events.isEmpty());
            assertEquals("case " + i, asList(expected[i]), events);
        }
    }

    /** Rule: a saved list reads back the same (JSON round trip); an unreadable file gives no list. */
    @Test
    public void savedListReadsBackTheSame() throws Exception {
        // The second track has a null description, so nulls must survive the round trip too.
        Playlist p = new PlaylistExpander("id1", "Title").setTracks(new String[] { "a.wav", "http://127.0.0.1:8000/b.mp3",
                "http://127.0.0.1:8000/live" }, new String[] { "A", "B", "L" }, new String[] { "da", null, "dl" }, new String[] { "file", "url", "live" }).build();
        p.folder = "folder/key";
        p.description = "about";
        p.location = "here";
        p.creator = "me";
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.getItem(0).artist = "Artist";
        p.getItem(0).album = "Album";
        p.getItem(0).year = "1999";
        new PlaylistLoader(p).save(host.app, "round.json");
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(host.app, "round.json");
        Playlist q = loader.createPlaylist(host.app);
        // image was never set, so it reads back null.
        assertEquals(asList("id1", "Title", "folder/key", "about", "here", "me", null, ShuffleMode.SHUFFLE, RepeatMode.ONE_TRACK),
                asList(q.id, q.title, q.folder, q.description, q.location, q.creator, q.image, q.shuffleMode, q.repeatMode));
        assertEquals(describe(p), describe(q));
        // Item fields set on track 0 come back, and track 1, whose fields were never set, reads
        // null.
        assertEquals(asList("Artist", "Album", "1999", null), asList(q.getItem(0).artist, q.getItem(0).album, q.getItem(0).year, q.getItem(1).artist));

        Files.write(new File(host.app.getFilesDir(), "round.json").toPath(), "not json".getBytes());
        PlaylistLoader broken = new PlaylistLoader();
        broken.load(host.app, "round.json");
        // An unparsable file marks the loader as failed, and it then creates no playlist.
        assertTrue(broken.hasFailed());
        assertNull(broken.createPlaylist(host.app));
    }

    /** Rule: advance and previous by repeat mode (off ends, one track repeats a finished track, all wraps) and by the shuffled order. */
    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist p = list("p", "a", "b", "c");
        // From no current track with repeat off, four manual advances give 0, 1 and 2, then -1
        // past the end.
        assertEquals(asList(0, 1, 2, -1), advance(p, 4));
        // Previous from -1 goes to the last track, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // With repeat off, Previous at index 0 stays at 0; with repeat all, it wraps to 2, and
        // advancing from 2 wraps to 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertEquals(asList(0), advance(p, 1));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a COMPLETED advance stays on index 0, a MANUAL one still moves to 1, and
        // COMPLETED from -1 starts at 0.
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(asList(1), advance(p, 1));
        p.setCurrentIndex(-1);
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(-1);
        // Shuffled, three advances from -1 visit each index once. Under repeat all the next round
        // repeats the same order, and Previous from its end returns to the middle entry.
        List<Integer> round = advance(p, 3);
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(round));
        assertEquals(round, advance(p, 3));
        p.previous();
        assertEquals(round.get(1).intValue(), p.getCurrentIndex());
        assertTrue(p.sharesOrderWith(p));
        // A separately built list with the same tracks does not share this shuffled order.
        assertFalse(p.sharesOrderWith(list("p", "a", "b", "c")));

        Playlist empty = list("e");
        empty.advance(AdvanceReason.MANUAL);
        empty.previous();
        // On a list with no tracks, advance and previous both leave the index at -1.
        assertEquals(-1, empty.getCurrentIndex());
    }

    /** Rule: index checks: only 0..size-1 is a track; an invalid index leaves no current track; lookups out of range give nothing. */
    @Test
    public void indexChecks() {
        Playlist p = list("p", "a", "b");
        // Only 0 and 1 are valid on a two-track list; 2 is one past the end.
        assertEquals(asList(false, true, false), asList(p.isValidIndex(-1), p.isValidIndex(1), p.isValidIndex(2)));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentTrack(1));
        assertEquals("b", p.getCurrentItem().uri);
        // Setting an out-of-range index clears the current track instead of keeping the old one.
        p.setCurrentIndex(2);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isCurrentTrack(-1));
        assertNull(p.getCurrentItem());
        assertNull(p.getTrackUri(2));
        assertEquals(asList(1, -1), asList(p.indexOf("b"), p.indexOf("z")));
    }

    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        // Titles equal the uris and descriptions are null; every track is typed "file", so build()
        // needs nothing from the network.
        return new PlaylistExpander(id, id).setTracks(uris, uris, null, types).build();
    }

    private static PlaylistExpander expander(String playlistUrl) {
        // A single "playlist" track with null titles and descriptions, used to test fetching and
        // cancelling.
        return new PlaylistExpander("x", "X").setTracks(new String[] { playlistUrl }, null, null, new String[] { "playlist" });
    }

    private static List<Integer> advance(Playlist p, int times) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // MANUAL advances; each index is read after its step.
            p.advance(AdvanceReason.MANUAL);
            indexes.add(p.getCurrentIndex());
        }
        return indexes;
    }

    private static List<String> describe(Playlist p) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // One string per item, so two lists can be compared in full, including the stream type
            // derived during expansion.
            items.add(item.title + "|" + item.description + "|" + item.uri + "|" + item.streamType);
        }
        return items;
    }

    /** Opens a screen from its launcher entry, keeping its controller so that it can be closed. */
    private Activity start(String screen) throws Exception {
        events.clear();
        // Only launcher entries of this app's package are searched, and the screen is matched by
        // its class name's ending.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(host.app, entry.activityInfo.name);
                // The controller is recorded before the screen is returned, so close() and
                // tearDown can find it.
                opened.add(Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup());
                host.run();
                return opened.get(opened.size() - 1).get();
            }
        }
        throw new AssertionError("no launcher entry for " + screen);
    }

    /** Opens a screen and waits for its list (and, on the expandable screen, for the manager's save). */
    private Activity open(String screen) throws Exception {
        Activity a = start(screen);
        final RecyclerView list = a.findViewById(R.id.recycler);
        final boolean managed = a instanceof Audio451760;
        // Audio451760 also has to report PLAYLIST_SAVED; its rows can show before the manager has
        // finished.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && (!managed || events.contains("PLAYLIST_SAVED")));
        return a;
    }

    /** Closes the screen last opened. */
    private void close() throws Exception {
        close(opened.get(opened.size() - 1));
    }

    private void close(ActivityController<? extends Activity> c) throws Exception {
        // Cleared first, so that only the save caused by this close is waited for.
        events.clear();
        c.pause().stop().destroy();
        host.run();
        if (c.get() instanceof Audio451760) {
            // Closing Audio451760 makes its manager save, and the wait ends on either outcome.
            host.waitFor(() -> events.contains("PLAYLIST_SAVED") || events.contains("ERROR ERROR_SAVING"));
        }
    }

    private static View row(Activity a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Same fixed layout as PlaybackTest's row helper, so children exist. Only rows laid out
        // within 1080×1920 count, and an index past the last child gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return index < list.getChildCount() ? list.getChildAt(index) : null;
    }

    /** The rows as "title|description", with "|state" on the marked one. */
    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        // Reads rows until row() returns null, using the list's size as the next index.
        for (View row; (row = row(a, rows.size())) != null;) {
            TextView state = row.findViewById(R.id.row_state);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + "|" + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (state.getVisibility() == View.VISIBLE ? "|" + state.getText() : ""));
        }
        return rows;
    }

    private static int marked(Activity a) {
        List<String> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            // A marked row has a third field. For example, "Tone A|A 440 Hz tone|Playing" splits
            // into 3 parts, while an unmarked row splits into 2.
            if (rows.get(i).split("\\|").length > 2) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(View button, int toast) {
        button.performClick();
        // The toast must match the string given, which checks both the tap's effect and its
        // message.
        assertEquals(button.getContext().getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog longPress(View row) {
        // performLongClick returns true only when a long-click handler ran; the menu is then the
        // latest dialog.
        assertTrue(row.performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Menus are compared by group id rather than by text, so the check does not depend on
            // entry wording.
            groups.add(((MenuItem) adapter.getItem(i)).getGroupId());
        }
        return groups;
    }
}
