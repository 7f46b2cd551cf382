/*
 * Runs the whole app in Robolectric as a demo. The boot broadcast stores the feed through the
 * service, the launcher downloads and reads it, then each spinner position is selected in turn.
 * For each one it prints the playlist name, then every row's title and date line, indented.
 */
package com.eldero.habibrss;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedhost.FeedServer;

/**
 * The start, not a test: `mvn -q test -Dtest=Launch` serves the sample feed, boots the phone,
 * opens the launcher and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        FeedServer server = Phone.serveFeed(RuntimeEnvironment.getApplication());
        Phone.boot(RuntimeEnvironment.getApplication());
        ItemsActivity activity = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        Phone.waitForFeed(activity);
        // The server is no longer needed once feed is read, because the loop below only reads
        // views.
        server.stop();

        Spinner spinner = activity.findViewById(R.id.spinner);
        ListView list = activity.findViewById(R.id.listView);
        for (int p = 0; p < spinner.getCount(); p++) {
            spinner.setSelection(p);
            // Idling lets updateDisplay run for the new selection before the rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println((p == 0 ? "" : "\n") + "[" + spinner.getSelectedItem() + "]");
            for (int i = 0; i < list.getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText());
                System.out.println("    " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
        }
    }
}
