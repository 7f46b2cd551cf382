/*
 * Robolectric tests of the launcher list. setUp serves the sample feed, builds ItemsActivity and
 * waits until its background download and parse have set feed. choose selects a spinner position
 * and idles the main looper so the selection listener runs updateDisplay. row renders one list row
 * to read one of its two text lines.
 */
package com.eldero.habibrss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feedhost.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ItemsActivityTest {

    FeedServer server;
    ActivityController<ItemsActivity> controller;
    ItemsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Phone.serveFeed(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ItemsActivity.class).setup();
        activity = controller.get();
        // Without this wait, a test could check the list before feed is read.
        Phone.waitForFeed(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Spinner spinner() {
        return activity.findViewById(R.id.spinner);
    }

    ListView list() {
        return activity.findViewById(R.id.listView);
    }

    String row(int position, int line) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(line)).getText().toString();
    }

    void choose(int playlist) {
        spinner().setSelection(playlist);
        // The selection callback is posted to the main looper, so it runs only on idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePlaylistsAndTheItemsOfTheChosenOne() {
        assertEquals(5, spinner().getCount());
        assertEquals("خطب الجمعة", spinner().getItemAtPosition(0));
        assertEquals("المفضلة", spinner().getItemAtPosition(4));

        choose(2);
        assertEquals(1, list().getCount());
        assertEquals("شرح الأربعين الحديث الأول", row(0, android.R.id.text1));
        // The trailing space is the empty recent mark after the date.
        assertEquals(" تاريخ النشر (15/11/2026) ", row(0, android.R.id.text2));
    }

    @Test
    public void favoritesListShowsWhatIsStoredOnResume() {
        choose(4);
        assertEquals(0, list().getCount());

        activity.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
                .putString("https://audio.example.org/kahf", "1|سورة الكهف|https://audio.example.org/kahf.mp3").commit();
        // pause then resume fires onResume, which rereads the favorites while position 4 stays
        // selected.
        controller.pause().resume();

        assertEquals(1, list().getCount());
        assertEquals("سورة الكهف", row(0, android.R.id.text1));
    }

    @Test
    public void tapOpensItemActivityWithItsExtras() {
        choose(1);
        // The click listener uses only the position, so a null view is enough.
        list().performItemClick(null, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("سورة الكهف", intent.getStringExtra("title"));
        assertEquals("https://audio.example.org/kahf", intent.getStringExtra("link"));
        assertEquals("https://audio.example.org/kahf.mp3", intent.getStringExtra("link_download"));
        assertEquals("Thu, 26 Nov 2026 08:30:00 +0000", intent.getStringExtra("pubdate"));
        assertEquals(1, intent.getIntExtra("playlist", -1));
    }
}
