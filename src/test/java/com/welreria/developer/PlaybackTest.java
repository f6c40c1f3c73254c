/*
 * Robolectric tests that drive the audio screens and AudioService together. Each test opens
 * screens through ActivityController, taps rows or transport buttons, and lets AppHost run the
 * queued work. It then checks the service's state and current item against the screen's title,
 * time fields and seek bar. setUp clears the three managers' static current playlists and records
 * every ShadowMediaPlayer that gets created, so last(players) is the player of the latest track;
 * tearDown destroys the opened screens and the service. serve() answers the URL track on port 8000
 * for the tests that stream or download it.
 */
package com.welreria.developer;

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
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback: playing from the screens, transport buttons, blinking, track-end advance, AutoPlayTrack, service broadcasts, the managers' calls, and the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The URL track's address, compared with the player's data source and the service's current
     * item, and used to register a failure for that source.
     */
    private static final String TONE_E = "http://localhost:8000/tone_e.wav";
    private AppHost host;
    private HttpServer server;
    /**
     * Filled by the create listener in setUp in creation order, so the last entry belongs to the
     * most recently started track.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Holds only BROADCAST_ERROR intents, because the receiver is registered in setUp for that
     * action alone.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller made by open(), kept so that tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The managers keep their current playlist in static state, so it is cleared before the
        // host is built; otherwise a list left by an earlier test would be seen here.
        Audio451759_PlaylistManager.setCurrentPlaylist(null);
        Audio451760_PlaylistManager.setCurrentPlaylist(null);
        Audio451761_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // Each player the service creates is appended to players, which lets tests read the data
        // source it was given.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registered after the host exists, because the LocalBroadcastManager instance is looked
        // up through host.app.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(AudioService.BROADCAST_ERROR));
    }

    /** Closes the screens and the player, which would otherwise go on acting on the managers' static lists in later tests. */
    @After
    public void tearDown() {
        // Destroying each screen ends its callbacks before the next test resets the shared
        // managers.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The service is destroyed explicitly, because it outlives the screens.
        audio().onDestroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Only set by tests that call serve(); stopping it frees port 8000 for the next test that
        // binds it.
        if (server != null) {
            server.stop(0);
        }
    }

    // --- Jobs, through the screens ---

    @Test
    public void tappedRowPlaysWhileTitleTimesAndSeekBarFollowAndDragSeeks() throws Exception {
        // Every source reports a 3723000 ms length with no preparation delay: 3723000 ms is 1 h 2
        // min 3 s, so the total reads "1:02:03" and the seek bar's max equals the length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));
        Activity screen = open(Audio451759.class);
        // Row 1 of this screen is the tone_e.wav track; host.run() lets the service prepare and
        // start it.
        row(screen, 1).performClick();
        host.run();
        assertEquals("tone_e.wav", audio().getCurrentItem().uri);
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals("1:02:03", text(screen, R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3723000, bar.getMax());
        // After 1000 ms of playback the time shows "0:01", and the bar has moved at least as far.
        host.runFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
        // Simulates a user drag (fromUser true) to 61000 ms. The position is checked within 61000
        // to 62000 because playback can move on a little, and the time then reads "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        host.run();
        assertTrue(audio().getPosition() >= 61000 && audio().getPosition() < 62000);
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseNextAndPreviousButtonsDriveTheService() throws Exception {
        Activity screen = open(Audio451760.class);
        // Only waits for the list to fill; no row is tapped, so Play has to pick the track itself.
        row(screen, 0);
        // With nothing chosen, Play starts the first row, Tone C. Next and Previous then step one
        // row each way.
        click(screen, R.id.play);
        assertPlaying(screen, "Tone C");
        click(screen, R.id.next);
        assertPlaying(screen, "Tone G");
        click(screen, R.id.prev);
        assertPlaying(screen, "Tone C");
        // After pausing, the play button is visible again, and Play resumes the same track.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertPlaying(screen, "Tone C");
    }

    @Test
    public void timeBlinksWhilePausedAndStaysWhenPlayResumes() throws Exception {
        // Row 0 of this screen is Tone D.
        Activity screen = open(Audio451761.class);
        row(screen, 0).performClick();
        host.run();
        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time toggles visibility every 500 ms: hidden after the first
        // step, shown after the second.
        host.runFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.runFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertPlaying(screen, "Tone D");
        // Once playing resumes, three further 500 ms steps must all find the time visible, proving
        // the blinking stopped.
        for (int i = 0; i < 3; i++) {
            host.runFor(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void urlRowStreamsFromTheServer() throws Exception {
        serve();
        Activity screen = open(Audio451761.class);
        row(screen, 1).performClick();
        host.run();
        assertPlaying(screen, "Downloadable tone");
        // The player was given the URL itself, so this row streams from the server instead of a
        // cached copy, unlike the download test.
        assertEquals(DataSource.toDataSource(TONE_E), last(players).getDataSource());
    }

    @Test
    public void trackEndAdvancesAfterTheScreenCameBackAndStopsAtTheListEnd() throws Exception {
        // AutoPlayTrack -1 means nothing plays at launch; the controller is kept so that the
        // screen can be stopped and restarted.
        ActivityController<Audio451759> controller = open(Audio451759.class, -1);
        Activity screen = controller.get();
        row(screen, 1).performClick();
        host.run();
        // The screen is stopped and restarted while the track plays; the track-end advance must
        // still show up on the screen once it is back.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        // A 2100 ms step is enough here for the current track to end. One step moves from Tone E
        // to the live stream, the last row; the next step runs past the end with repeat off.
        host.runFor(2100);
        assertPlaying(screen, "Live tone stream");
        host.runFor(2100);
        // At the list's end, the service stops and leaves no current item.
        assertEquals(AudioService.PlayerState.Stopped, audio().getState());
        assertNull(audio().getCurrentItem());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatTrack() throws Exception {
        // AutoPlayTrack 1 starts the second row, Tone G, as soon as the screen is set up.
        Activity screen = open(Audio451760.class, 1).get();
        // Waits for the list to fill before the playing state is checked.
        row(screen, 1);
        host.run();
        assertPlaying(screen, "Tone G");
    }

    @Test
    public void serviceBroadcastsReachOnlyThePlayingScreen() throws Exception {
        // Any player given the TONE_E source fails with this IOException. Row 1 of Audio451761
        // uses that source, so playing it produces the error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE_E), new IOException("unreachable"));
        Activity first = open(Audio451759.class);
        Activity second = open(Audio451761.class);
        // Waits for the second screen's list without playing from it, so the first screen's row
        // becomes the playing one.
        row(second, 0);
        row(first, 0).performClick();
        host.run();
        SeekBar bar = (SeekBar) first.findViewById(R.id.seekbar);
        // A seek to 1500 ms on the playing screen shows "0:01" there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals("Tone A", text(first, R.id.track_title));
        assertEquals("0:01", text(first, R.id.time_current));
        // The second screen still shows no_track and "0:00", so title and position updates reached
        // only the screen whose list is playing.
        assertEquals(host.app.getString(R.string.no_track), text(second, R.id.track_title));
        assertEquals("0:00", text(second, R.id.time_current));
        // Tapping the failing row makes the second screen the playing one: the error text appears
        // there as the title, while the first screen keeps "Tone A".
        row(second, 1).performClick();
        host.run();
        String error = host.app.getString(R.string.unable_to_open_file);
        assertEquals(error, text(second, R.id.track_title));
        assertEquals("Tone A", text(first, R.id.track_title));
    }

    @Test
    public void downloadAndPlayForAListTheServiceLacksPlaysOnceTheManagerHasIt() throws Exception {
        // Storage is reported mounted, so the cache download has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve();
        // A track from Audio451759 plays first, so the service holds that list and not the one the
        // download is started from.
        Activity other = open(Audio451759.class);
        row(other, 0).performClick();
        host.run();
        Activity screen = open(Audio451761.class);
        row(screen, 1).performLongClick();
        host.run();
        // The long press opens the row menu as an AlertDialog. The download-and-play entry is
        // found by its text, not its position, and clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = 0;
        while (!host.app.getString(R.string.audio_context_menu_download_and_play).equals(String.valueOf(items.getAdapter().getItem(index)))) {
            index++;
        }
        items.performItemClick(null, index, items.getAdapter().getItemId(index));
        // The download runs outside host.run(), so the test polls until the service plays TONE_E.
        host.waitFor(() -> audio().isPlaying() && TONE_E.equals(audio().getCurrentItem().uri));
        assertPlaying(screen, "Downloadable tone");
        // This time the player's source is the cache file's absolute path rather than the URL.
        assertEquals(DataSource.toDataSource(AudioCacheService.getCacheFile(screen, TONE_E).getAbsolutePath()), last(players).getDataSource());
    }

    // --- Rules the jobs rest on ---

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() throws Exception {
        Activity screen = open(Audio451759.class);
        // Repeat-one is chosen from the options menu before the row is tapped.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        row(screen, 0).performClick();
        // After 2100 ms the track has ended and started over, so it is still Tone A and its
        // position is under 500 ms.
        host.runFor(2100);
        assertPlaying(screen, "Tone A");
        assertTrue(audio().getPosition() < 500);
    }

    @Test
    public void pauseHoldsATrackStillPreparingAndOnlyThePausedItemResumes() throws Exception {
        // A 2000 ms length with a 500 ms preparation delay keeps the track in Preparing after
        // host.run().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        Activity screen = open(Audio451761.class);
        row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Preparing, audio().getState());
        // Pause and then Play during preparation leave it Preparing. A second Pause marks it so
        // that, once preparation ends, the state is Paused instead of Playing.
        click(screen, R.id.pause);
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Preparing, audio().getState());
        click(screen, R.id.pause);
        host.runFor(1000);
        assertEquals(AudioService.PlayerState.Paused, audio().getState());
        // ACTION_PLAY_IF_PAUSED resumes only when its item is the paused one: item 0 leaves the
        // service Paused, and item 1, the paused track, resumes.
        send(AudioService.ACTION_PLAY_IF_PAUSED, audio().getPlaylist().getItem(0));
        assertEquals(AudioService.PlayerState.Paused, audio().getState());
        send(AudioService.ACTION_PLAY_IF_PAUSED, audio().getPlaylist().getItem(1));
        assertPlaying(screen, "Downloadable tone");
    }

    @Test
    public void staleIndexKeepsTheCurrentTrack() throws Exception {
        Activity screen = open(Audio451759.class);
        // Row 2 is the last row, Live tone stream.
        row(screen, 2).performClick();
        host.run();
        // Neither Next at the last row nor a track index of 7 on a three-row list moves playback:
        // the live stream stays current at index 2 and stops at its end.
        click(screen, R.id.next);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 7);
        host.app.startService(play);
        host.run();
        assertPlaying(screen, "Live tone stream");
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        host.runFor(2100);
        assertEquals(AudioService.PlayerState.Stopped, audio().getState());
    }

    @Test
    public void playbackErrorStopsAndBroadcastsTheMessage() throws Exception {
        // Each source gets a 2000 ms length and a scheduled error 500 ms into playback, with the
        // what and extra values given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        Activity screen = open(Audio451759.class);
        row(screen, 0).performClick();
        // By 600 ms the error has fired: the service has stopped, broadcast unable_to_open_file,
        // and the screen shows that message as the title.
        host.runFor(600);
        assertEquals(AudioService.PlayerState.Stopped, audio().getState());
        assertEquals(host.app.getString(R.string.unable_to_open_file), last(broadcasts).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(host.app.getString(R.string.unable_to_open_file), text(screen, R.id.track_title));
        // Another 2000 ms later no item is current.
        host.runFor(2000);
        assertNull(audio().getCurrentItem());
    }

    // --- Helpers ---

    private <T extends Activity> ActivityController<T> open(Class<T> screen, int autoPlayTrack) {
        // setup() takes the screen through create, start and resume. The AutoPlayTrack extra is
        // always set, and -1 asks for no track.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        screens.add(controller);
        // Lets work the screen queued at startup, such as binding and loading its list, finish
        // before the test acts.
        host.run();
        return controller;
    }

    private Activity open(Class<? extends Activity> screen) {
        return open(screen, -1).get();
    }

    /**
     * Each call asks the host for the current service instance, which the tests share across every
     * screen they open.
     */
    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Checks that the service and the screen agree: playing, same title in both, and the pause
     * button shown.
     */
    private void assertPlaying(Activity screen, String title) {
        assertTrue(audio().isPlaying());
        assertEquals(title, audio().getCurrentItem().title);
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * performClick returns true only when a click listener ran, so a button without a handler
     * fails the test.
     */
    private void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        host.run();
    }

    /**
     * Starts the service with the action and the item extra, then runs the resulting work.
     */
    private void send(String action, AudioItem item) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_AUDIO_ITEM, item));
        host.run();
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * Fails instead of throwing when nothing was recorded.
     */
    private static <T> T last(List<T> list) {
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }

    /** Waits for the screen's list and lays it out; returns the row. */
    private View row(Activity screen, int position) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the adapter is attached and has a row at this position, since lists may fill
        // after setup.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // A fixed 1080×1920 measure and layout makes the RecyclerView bind its rows. Without it
        // findViewHolderForAdapterPosition finds no holder and returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Serves the URL track on the port the arrays name (waiting while another run holds the port). */
    private void serve() throws Exception {
        server = AppHost.bind(8000);
        // Every path gets the same 200 response with a fixed body; the tests check only where the
        // player reads from, not what it reads.
        server.createContext("/", exchange -> {
            byte[] body = "RIFF-tone-e".getBytes("US-ASCII");
            // The exact body length is sent, so the client knows where the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
