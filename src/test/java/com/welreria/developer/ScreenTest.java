/*
 * Opens each screen named in SCREENS as its launcher entry and checks the title, the list, the
 * controls, the toolbar options menu, the long-press row menu, and what a rotation brings back.
 * Every test loops over the screens by index and reads that screen's expectations from the
 * parallel arrays. open() closes the previous screen, builds a fresh AppHost and launches the
 * matching activity; close() also runs after each test. The helpers wait for the list and lay it
 * out so its rows exist, read the toolbar menu, catch share intents, and recreate the activity
 * while showing a managed dialog again.
 */
package com.welreria.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Screen base: opening, options menu, row menu (no sound entries), rotation, on the three screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Simple class names of the screens: open() picks the launcher entry whose class name ends
     * with "." plus the name; every other array is indexed the same way.
     */
    private static final String[] SCREENS = {"Audio451759", "Audio451760", "Audio451761"};
    private static final int[] TITLES = {R.string.Audio451759_activity_title, R.string.Audio451760_activity_title, R.string.Audio451761_activity_title};
    /** Per screen: the row whose track is shared, and its share text. */
    private static final int[] SHARE_ROW = {2, 1, 1};
    private static final String[] SHARE_TEXT = {"Listening to Live tone stream http://localhost:8000/live", "Listening to Tone G",
            "Listening to Downloadable tone http://localhost:8000/tone_e.wav"};
    /**
     * Per screen, the shuffle and repeat ids it selects; the options test requires that neither
     * one is checked when that screen opens.
     */
    private static final int[] SHUFFLE = {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.shuffle_mode_on};
    private static final int[] REPEAT = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    private AppHost host;
    /**
     * Controller of the screen that is open now, or null; open() and close() keep it in step with
     * host.
     */
    private ActivityController<? extends AppCompatActivity> opened;

    /** Closes the last screen, whose receivers would otherwise hear the next host's broadcasts (the broadcast manager is shared). */
    @After
    public void close() {
        if (opened != null) {
            // The lifecycle is walked in order: pause, then stop, then destroy. Running the host
            // afterwards lets any work they post finish before the next host is built.
            opened.pause().stop().destroy();
            host.run();
            // Cleared so that a second close, from open() or @After, does nothing.
            opened = null;
        }
    }

    @Test
    public void opensWithTitleLayoutControlsAndColours() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            AppCompatActivity screen = open(SCREENS[i]).get();
            // The action bar title must equal that screen's title string.
            assertEquals(screen.getString(TITLES[i]), screen.getSupportActionBar().getTitle());
            assertNotNull(screen.findViewById(R.id.recycler));
            // The controls are inflated and take the toolbar's text colour.
            assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        }
    }

    @Test
    public void optionsMenuSharesStopsAndKeepsModes() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(SCREENS[i]).get();
            RecyclerView list = rows(screen);
            // Before any row is clicked, the share text is the app's default.
            assertEquals("Listening to Audio Player", share(screen));
            // Clicking the row selects its track; running the host lets the selection take effect
            // before the next share.
            list.getChildAt(SHARE_ROW[i]).performClick();
            host.run();
            assertEquals(SHARE_TEXT[i], share(screen));
            // The go-to action must be handled, and it shows a toast saying there is no current
            // track.
            assertTrue(optionsMenu(screen).performIdentifierAction(R.id.goto_current_track, 0));
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            optionsMenu(screen).performIdentifierAction(R.id.stop, 0);
            host.run();
            // After Stop from the menu, the running AudioService reports the Stopped state.
            assertEquals(AudioService.PlayerState.Stopped, host.service(AudioService.class).getState());
            // The modes are shared by the screens: each one picks others than it finds checked.
            Menu menu = optionsMenu(screen);
            assertFalse(menu.findItem(SHUFFLE[i]).isChecked() || menu.findItem(REPEAT[i]).isChecked());
            menu.performIdentifierAction(SHUFFLE[i], 0);
            menu.performIdentifierAction(REPEAT[i], 0);
            // The checks are read from a menu that has been prepared again, so they show the modes
            // kept after the taps.
            menu = reopenedMenu(screen);
            assertTrue(menu.findItem(SHUFFLE[i]).isChecked() && menu.findItem(REPEAT[i]).isChecked());
        }
    }

    /** The ringtone, notification and alarm entries stay off, so their dialogs and permission requests are never reached. */
    @Test
    public void rowMenuSharesItsTrackWithoutSoundEntries() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(SCREENS[i]).get();
            AlertDialog menu = rowMenu(screen, SHARE_ROW[i]);
            // Titles of the row menu, in order; items are clicked by their position in this list.
            List<String> entries = entries(menu);
            assertTrue(entries.toString(), entries.contains("Track info"));
            assertFalse(entries.toString(), entries.contains("Set as ringtone") || entries.contains("Set as notification sound")
                    || entries.contains("Set as alarm sound"));
            // Share is clicked by its position, and the started send intent must carry the same
            // text the options menu shared.
            shadowOf(menu).clickOnItem(entries.indexOf("Share"));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(SHARE_TEXT[i], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Row 0 plays and shows its track info when the screen turns. On 760 the screen also turns during a refresh, with
     * the playlist manager held in the middle of expanding (on the asset manager's lock, which the expansion takes).
     */
    @Test
    public void rotationBringsBackTrackInfoStatusAndSpinner() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends AppCompatActivity> controller = open(SCREENS[i]);
            RecyclerView list = rows(controller.get());
            // Row 0's title is read from the adapter before the click; the later checks compare
            // against it.
            String track = ((PlaylistAdapter) list.getAdapter()).getItem(0).title;
            list.getChildAt(0).performClick();
            host.run();
            AlertDialog menu = rowMenu(controller.get(), 0);
            shadowOf(menu).clickOnItem(entries(menu).indexOf("Track info"));
            // Waits until the support-library track info dialog is the latest dialog, rather than
            // the row menu.
            host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            rotate(controller);
            // After rotate(), the latest dialog is the one shown again on the new activity.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(track, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // 760 shows the track once its reloaded playlist is in.
            TextView status = (TextView) controller.get().findViewById(R.id.track_title);
            host.waitFor(() -> track.equals(status.getText().toString()));
            assertEquals(track, status.getText().toString());
        }
        // 760 also turns while the track info is still being read, before its playlist is back.
        ActivityController<? extends AppCompatActivity> controller = open("Audio451760");
        AlertDialog menu = rowMenu(controller.get(), 0);
        shadowOf(menu).clickOnItem(entries(menu).indexOf("Track info"));
        // The screen turns right after the click, without first waiting for the dialog.
        rotate(controller);
        // The track info must appear as dialog id 2 on the recreated screen, titled with row 0's
        // track.
        host.waitFor(() -> shadowOf(controller.get()).getDialogById(2) != null);
        assertEquals("Tone C", ((TextView) shadowOf(controller.get()).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
        // Waits for the reloaded playlist and lays out its rows before the refresh.
        rows(controller.get());
        // While this block holds the asset manager's lock, the expansion cannot finish, so
        // isExpanding stays true and the refresh action view is checked both before and after the
        // turn.
        synchronized (host.app.getAssets()) {
            optionsMenu(controller.get()).performIdentifierAction(R.id.refresh, 0);
            host.run();
            host.waitFor(() -> Audio451760_PlaylistManager.isExpanding(host.app));
            assertTrue(optionsMenu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());
            rotate(controller);
            assertTrue(optionsMenu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());
        }
        // Once the lock is released the expansion can end, and the refresh action view must then
        // collapse.
        MenuItem refresh = optionsMenu(controller.get()).findItem(R.id.refresh);
        host.waitFor(() -> !refresh.isActionViewExpanded());
        assertFalse(refresh.isActionViewExpanded());
    }

    private ActivityController<? extends AppCompatActivity> open(String screen) throws Exception {
        if (opened != null) {
            close();
        }
        host = new AppHost();
        // The launcher query is limited to this app's package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(host.app, entry.activityInfo.name);
                // setup() takes the activity through create, start and resume and makes it
                // visible.
                opened = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(AppCompatActivity.class), intent).setup();
                host.run();
                return opened;
            }
        }
        // A name that matches no launcher entry is rejected.
        throw new IllegalArgumentException(screen);
    }

    /**
     * Turns the screen as the system does. Robolectric's showDialog stands in for the managed dialogs, whose saving and
     * restoring Activity does: the shown dialog is closed with the old screen and shown again on the new one here.
     */
    private void rotate(ActivityController<? extends AppCompatActivity> controller) {
        // The id is null when no dialog has been shown, and then nothing is carried over.
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog dialog = id != null ? shadowOf(controller.get()).getDialogById(id) : null;
        controller.recreate();
        // Only a dialog that is still showing is moved: it is dismissed from the old activity and
        // shown by id on the new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "showDialog", ReflectionHelpers.ClassParameter.from(int.class, id));
        }
        host.run();
    }

    private RecyclerView rows(Activity screen) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the adapter has at least two items.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create its child
        // views; without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /** Opens the overflow menu as a tap on its button does, which prepares the menu again. */
    private Menu reopenedMenu(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.action_bar);
        // Hiding and then showing the overflow, with the host run after each step, makes the menu
        // prepare again.
        toolbar.hideOverflowMenu();
        host.run();
        toolbar.showOverflowMenu();
        host.run();
        return toolbar.getMenu();
    }

    private String share(Activity screen) {
        // The share action must be handled, and the next started activity must be an ACTION_SEND
        // intent.
        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.share, 0));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog rowMenu(Activity screen, int row) throws InterruptedException {
        // The long press must be handled; the menu it opens is taken as the latest dialog.
        assertTrue(rows(screen).getChildAt(row).performLongClick());
        host.run();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems, and their titles are collected as strings.
            titles.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }
}
