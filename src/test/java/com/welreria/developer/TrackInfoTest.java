package com.welreria.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info: the row menu's track info for asset, web and live tracks, its failures and cancel, and 7.html parsing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row 1 of Audio451761. The retriever's shadow keys it by this URL with an empty header map,
     * so every lookup below uses that same key.
     */
    private static final String WEB = "http://localhost:8000/tone_e.wav";
    private AppHost host;
    private HttpServer server;
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int statsCode = 200;
    private volatile String statsBody = "";
    /**
     * A count of 0 lets each reply through at once; a count of 1 holds replies until countDown.
     */
    private volatile CountDownLatch statsGate = new CountDownLatch(0);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsOnEachScreen() throws Exception {
        // The shadow keys a descriptor source by the descriptor object; every openFd makes a new one, so key by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Keyed by the asset's offset, through the transform set just above.
        tag("Audio451759/playlist_878365_634419_451759/tone_a.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        tag("Audio451759/playlist_878365_634419_451759/tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        tag("Audio451759/playlist_878365_634419_451759/tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("A440 | artist: Sox | album: Tones | description: A 440 Hz tone", shown(trackInfo(open("Audio451759"), 0)));
        // No title tag: the playlist title stands in.
        tag("Audio451760/playlist_878365_634419_451760/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        tag("Audio451760/playlist_878365_634419_451760/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals("Tone C | artist: Sox | year: 2024 | description: A playlist of two tones", shown(trackInfo(open("Audio451760"), 0)));
        // Audio451761 shows the title and description of its files.
        assertEquals("Tone D | description: A 587 Hz tone", shown(trackInfo(open("Audio451761"), 0)));
    }

    @Test
    public void webTrackShowsItsInfo() throws Exception {
        assertEquals("Downloadable tone | description: A tone file on the stand-in server", shown(trackInfo(open("Audio451761"), 1)));
        // Audio451759 ships no web file: its second row is made one, whose tags it shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(WEB, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "E659");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(WEB, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Activity screen = open("Audio451759");
        // The service's playlist item is changed after opening, so it is the one the row menu
        // reads.
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(1);
        item.uri = WEB;
        item.streamType = AudioItem.TrackType.URL;
        assertEquals("E659 | artist: Sox | description: A 659 Hz tone", shown(trackInfo(screen, 1)));
    }

    @Test
    public void liveStreamShowsItsServerStats() throws Exception {
        // Port 8000, because the playlist URLs name localhost:8000.
        serveStats(8000);
        // Fields in order: current, status, peak, max, unique, bitrate, title; status 1 shows
        // online and 0 offline.
        statsBody = "<html><body>2,1,5,32,3,128,Tone - Live</body></html>";
        assertEquals("Live tone stream\n\nTone - Live | stream: Stream is online\nListeners: 2 (3 unique)\nPeak listeners: 5\n"
                + "Max listeners: 32\nBitrate: 128 kbps | description: The stand-in server's live stream", shown(trackInfo(open("Audio451759"), 2)));
        // An offline stream with no title: the item title alone, and the offline status.
        statsBody = "<html><body>0,0,4,32,0,64,</body></html>";
        assertEquals("Live tone stream | stream: Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 4\n"
                + "Max listeners: 32\nBitrate: 64 kbps | description: The stand-in server's live stream", shown(trackInfo(open("Audio451759"), 2)));
    }

    @Test
    public void failedStatsAreNotFetchedAgain() throws Exception {
        serveStats(8000);
        askTwiceAfterFailure(open("Audio451759"), 2, "Live tone stream | description: The stand-in server's live stream");
        // Audio451760 ships no stream: its first row is made one.
        Activity screen = open("Audio451760");
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(0);
        item.uri = "http://localhost:8000/live";
        item.streamType = AudioItem.TrackType.LIVE;
        askTwiceAfterFailure(screen, 0, "Tone C | description: A playlist of two tones");
    }

    @Test
    public void fileThatCannotBeOpened() throws Exception {
        // Audio451760 only closes the progress dialog.
        Activity screen = open("Audio451760");
        host.service(AudioService.class).getPlaylist().getItem(0).uri = "gone.wav";
        Dialog progress = askTrackInfo(screen, 0);
        host.run();
        // Dialog 3 has been removed, but it is still the latest dialog, so no info dialog was
        // shown.
        assertNull(shadowOf(screen).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        // Audio451759 shows the plain info.
        screen = open("Audio451759");
        host.service(AudioService.class).getPlaylist().getItem(0).uri = "gone.wav";
        assertEquals("Tone A | description: A 440 Hz tone", shown(trackInfo(screen, 0)));
        // Audio451761 says so; a web file the retriever can't open still shows the plain info.
        screen = open("Audio451761");
        host.service(AudioService.class).getPlaylist().getItem(0).uri = "gone.wav";
        progress = askTrackInfo(screen, 0);
        host.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
        // Keyed like WEB above: the URL with an empty header map.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WEB, new HashMap<String, String>()), new IllegalArgumentException());
        assertEquals("Downloadable tone | description: A tone file on the stand-in server", shown(trackInfo(screen, 1)));
    }

    @Test
    public void cancellingProgressCancelsTheLookup() throws Exception {
        serveStats(8000);
        statsBody = "<html><body>2,1,5,32,3,128,Tone - Live</body></html>";
        statsGate = new CountDownLatch(1);
        Activity screen = open("Audio451759");
        Dialog progress = askTrackInfo(screen, 2);
        // Waits until the request has reached the server, so the cancel lands while the lookup is
        // still running.
        host.waitFor(() -> statsRequests.get() == 1);
        progress.cancel();
        host.run();
        assertFalse(progress.isShowing());
        // Released only after the cancel, so the reply arrives for a lookup that has been
        // cancelled.
        statsGate.countDown();
        // The lookups run one at a time: a mark queued after the lookup runs once it has ended.
        AtomicBoolean ended = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        host.waitFor(ended::get);
        // Still the progress dialog: the cancelled lookup showed no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statsPageParsingRules() throws Exception {
        // The page is at the root of the stream's server.
        String live = "http://localhost:" + serveStats(0) + "/stream/live";
        // An upper-case tag, head content, spaces around numbers and commas in the title are all
        // accepted; the title is everything after the sixth comma.
        statsBody = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body> 7, 1,9 ,50,6,96,Tone, take 2</body></html>\n";
        ResultItem stats = new HtmlFetchTask(null).doInBackground(live);
        assertEquals("7 1 9 50 6 96 Tone, take 2", stats.currentListeners + " " + stats.streamStatus + " " + stats.peakListeners + " "
                + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getSongTitle());
        statsBody = "<html><body>7,1,9,50,6,96,</body></html>";
        assertEquals("", new HtmlFetchTask(null).doInBackground(live).getSongTitle());
        // Short, empty or non-numeric bodies and error replies give no stats.
        String[] bad = {"<html><body>7,1,9,50,6,96</body></html>", "", "<html><body>7,1,x,50,6,96,Tone</body></html>",
                "<html><body>7,1,9,50,6,96.5,Tone</body></html>"};
        for (String body : bad) {
            statsBody = body;
            assertNull(body, new HtmlFetchTask(null).doInBackground(live));
        }
        statsBody = "<html><body>7,1,9,50,6,96,Tone</body></html>";
        statsCode = 404;
        assertNull(new HtmlFetchTask(null).doInBackground(live));
        server.stop(0);
        // Cleared so the @After doesn't stop it a second time.
        server = null;
        assertNull(new HtmlFetchTask(null).doInBackground(live));
    }

    /** Serves the stats page, and only it, on loopback (waiting while another run holds the port); returns the port. */
    private int serveStats(int port) throws Exception {
        // Waits while another run holds the port.
        server = AppHost.bind(port);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            try {
                // Holds the reply while statsGate is closed.
                statsGate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = statsBody.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body; a length of 0 would mean a chunked reply.
            exchange.sendResponseHeaders(statsCode, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** The first lookup of the row's stream fails; the second, with the page back, shows the plain info without a fetch. */
    private void askTwiceAfterFailure(Activity screen, int row, String plain) throws Exception {
        // Counted from here, since earlier asks on this host may already have fetched the page.
        int requests = statsRequests.get();
        // An error reply must still show the plain info.
        statsCode = 500;
        Dialog info = trackInfo(screen, row);
        assertEquals(plain, shown(info));
        ok(info);
        statsCode = 200;
        statsBody = "<html><body>2,1,5,32,3,128,Tone - Live</body></html>";
        // The info dialog shows again (Robolectric's showDialog prepares a dialog only when it creates it, so its rows are the first ones).
        trackInfo(screen, row);
        // Only the first ask reached the server; the second used the stored failure.
        assertEquals(requests + 1, statsRequests.get());
    }

    private void ok(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void tag(String asset, int key, String value) throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
        // Closed once the key has been built, because the key depends only on the offset.
        fd.close();
    }

    private Activity open(String screen) throws Exception {
        host = new AppHost();
        Activity activity = host.launch(screen);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    /** Long-presses the row, picks the context menu's track info entry and returns the progress dialog it shows. */
    private Dialog askTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String entry = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu items are compared by text, so changing the string resource changes which entry
            // is clicked.
            if (entry.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, 0);
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is always dialog 3.
        assertSame(progress, shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage().toString());
        return progress;
    }

    /** Asks for the row's track info; returns the info dialog shown once dialog 3 is removed (Robolectric's removeDialog doesn't dismiss). */
    private Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        final Dialog progress = askTrackInfo(screen, row);
        // Polls until a different dialog is the latest, meaning the lookup has finished.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The dialog's title, then each row it shows (heading, line and text visible together), as "title | name: text". */
    private static String shown(Dialog info) {
        StringBuilder text = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        String[] names = {"artist", "album", "year", "stream", "description"};
        int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < names.length; i++) {
            int visibility = info.findViewById(ids[i][2]).getVisibility();
            // Heading, line and text of a row must be shown or hidden together.
            assertEquals(names[i], visibility, info.findViewById(ids[i][0]).getVisibility());
            assertEquals(names[i], visibility, info.findViewById(ids[i][1]).getVisibility());
            if (visibility == View.VISIBLE) {
                text.append(" | ").append(names[i]).append(": ").append(((TextView) info.findViewById(ids[i][2])).getText());
            }
        }
        return text.toString();
    }
}
