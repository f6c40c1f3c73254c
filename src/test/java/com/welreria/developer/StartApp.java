/*
 * Launches each screen named in the screen system property (comma-separated, three by default)
 * through AppHost and waits until its recycler has rows. It then lays the list out at a fixed
 * 1080x1920 size and prints the action bar title, the visible text of each laid-out row, the
 * now-playing title with its current and total times, and the content descriptions of the visible
 * control buttons.
 */
package com.welreria.developer;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start runner (not a test): opens the screen named by -Dscreen (default: all three) from its launcher entry and
 * prints what it shows. Run it with: mvn -q test -Dtest=StartApp -Dscreen=Audio451760
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Each entry is trimmed, so "Audio451759, Audio451760" also works; an empty property
        // splits into one empty name.
        String screens = System.getProperty("screen", "Audio451759,Audio451760,Audio451761");
        for (String screen : screens.split(",")) {
            AppHost host = new AppHost();
            Activity activity = host.launch(screen.trim());
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Rows arrive asynchronously, so without this wait the adapter can still be null or
            // empty and no rows would print.
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // RecyclerView creates child views only during layout, so this measure and layout make
            // getChildCount nonzero; only the rows that fit in 1920 pixels are printed.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            System.out.println("== " + screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
            }
            StringBuilder controls = new StringBuilder();
            collectButtons(activity.findViewById(R.id.music_controls), controls);
            System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + "  [" + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
            System.out.println("  controls:" + controls);
            activity.finish();
        }
    }

    /**
     * Walks depth-first and gives "text | " for each visible TextView; a hidden TextView adds
     * nothing, but the children of a hidden ViewGroup are still walked.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " | " : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Each visible ImageButton appends " [description]"; a hidden one matches neither branch. A
     * hidden group is still searched, and a null view from a missing id appends nothing.
     */
    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) {
            out.append(" [").append(view.getContentDescription()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
