/*
 * Robolectric tests of ItemActivity, the screen for one feed item. setUp copies the sample feed
 * straight into news_feed.xml and parses it, taking the second item (سورة الكهف, playlist 1), so
 * no server runs. open sends the same extras that ItemsActivity sends and runs the activity
 * through setup. The tests click views by id and check the started intent, toasts, the favorites
 * preferences, DownloadManager requests and view visibility. click clears earlier started
 * activities first, so a null result means the click started nothing.
 */
package com.eldero.habibrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

    HHReaderApp app;
    RSSItem item;

    @Before
    public void setUp() throws Exception {
        app = (HHReaderApp) RuntimeEnvironment.getApplication();
        FileOutputStream out = app.openFileOutput("news_feed.xml", Context.MODE_PRIVATE);
        out.write(Files.readAllBytes(Paths.get("stubs/feedhost/feed.xml")));
        out.close();
        item = new FileIO(app, app.playlists, app.playlists_readable).readFile().getItem(1);
    }

    /**
     * The title is a parameter so a test can pass another one, such as "../escape", while the
     * other extras stay the item's.
     */
    ActivityController<ItemActivity> open(String title) {
        Intent intent = new Intent(app, ItemActivity.class)
                .putExtra("title", title)
                .putExtra("link", item.getLink())
                .putExtra("link_download", item.getLink_download())
                .putExtra("pubdate", item.getPubDate())
                .putExtra("playlist", item.getPlaylist());
        return Robolectric.buildActivity(ItemActivity.class, intent).setup();
    }

    Intent click(ItemActivity activity, int id) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Makes an empty file named after the title in the public Downloads folder, which the activity
     * then treats as the downloaded mp3.
     */
    File downloadedMp3() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File mp3 = new File(downloads, item.getTitle() + ".mp3");
        mp3.createNewFile();
        return mp3;
    }

    @Test
    public void showsTitleAndBookPictureUnderTheActionBar() {
        ItemActivity activity = open(item.getTitle()).get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("سورة الكهف", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        ImageView book = activity.findViewById(R.id.bookView);
        // For playlist 1, the book picture is the quran drawable.
        assertEquals(R.drawable.quran, shadowOf(book.getDrawable()).getCreatedFromResId());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
    }

    @Test
    public void starStoresAndRemovesTheFavorite() {
        SharedPreferences favorites = app.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        ItemActivity activity = open(item.getTitle()).get();

        activity.findViewById(R.id.toggleButton).performClick();
        assertEquals("1|سورة الكهف|https://audio.example.org/kahf.mp3", favorites.getString(item.getLink(), null));
        // A fresh activity for the same item shows the star checked, so the state is read from the
        // preferences on open.
        assertTrue(((ToggleButton) open(item.getTitle()).get().findViewById(R.id.toggleButton)).isChecked());

        // A second click on the first activity's star removes the stored entry.
        activity.findViewById(R.id.toggleButton).performClick();
        assertFalse(favorites.contains(item.getLink()));
    }

    @Test
    public void playStreamsOnlineAndOpensTheDownloadedFile() throws Exception {
        // Before the file exists, play offers a chooser over a view intent for the remote mp3.
        Intent stream = click(open(item.getTitle()).get(), R.id.linkTextView);
        assertEquals(Intent.ACTION_CHOOSER, stream.getAction());
        Intent player = stream.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(item.getLink_download()), player.getData());

        File mp3 = downloadedMp3();
        player = click(open(item.getTitle()).get(), R.id.linkTextView).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(mp3), player.getData());
        assertEquals("audio/*", player.getType());
    }

    @Test
    public void offlineActionsShowTheToastAndStartNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ItemActivity activity = open(item.getTitle()).get();

        for (int id : new int[]{R.id.linkTextView, R.id.soundcloud, R.id.linkdownloadTextView}) {
            // The reset makes the checked toast the one from this click.
            ShadowToast.reset();
            assertNull(click(activity, id));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("يرجى تشغيل النت أولا"));
        }
    }

    @Test
    public void soundcloudOpensTheItemLink() {
        Intent web = click(open(item.getTitle()).get(), R.id.soundcloud);

        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(item.getLink()), web.getData());
    }

    @Test
    public void downloadEnqueuesTheMp3AndTheCompletionShowsTheLinks() {
        ItemActivity activity = open(item.getTitle()).get();
        View download = activity.findViewById(R.id.linkdownloadTextView);
        download.performClick();

        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals(Uri.parse(item.getLink_download()), shadowOf(request).getUri());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(downloads, "سورة الكهف.mp3"), new File(shadowOf(request).getDestination().getPath()));
        // The download link hides as soon as the request is enqueued.
        assertEquals(View.GONE, download.getVisibility());

        // A completion for another id (7) changes nothing. The enqueued request's own id (0), with
        // a successful status, shows the download and open-downloads links again.
        complete(7L);
        assertEquals(View.GONE, download.getVisibility());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0L);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_opendownload).getVisibility());
    }

    void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the broadcast receiver on the main looper before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleLeavingDownloadsOpensTheDownloadLinkInstead() {
        // A title containing ../ would place the file outside Downloads, so the activity opens the
        // download link in a viewer and enqueues nothing.
        Intent web = click(open("../escape").get(), R.id.linkdownloadTextView);

        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(item.getLink_download()), web.getData());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void shareOffersTheShareText() {
        Intent share = click(open(item.getTitle()).get(), R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);

        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("سورة الكهف\n\nللاستماع: " + item.getLink() + "\nللتحميل: " + item.getLink_download()));
    }

    @Test
    public void openDownloadsShowsOnceTheMp3Exists() throws Exception {
        // Open-downloads stays hidden until title.mp3 exists.
        assertEquals(View.GONE, open(item.getTitle()).get().findViewById(R.id.tv_opendownload).getVisibility());

        downloadedMp3();
        ItemActivity activity = open(item.getTitle()).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_opendownload).getVisibility());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, click(activity, R.id.tv_opendownload).getAction());
    }

    @Test
    public void asksForStoragePermission() {
        ItemActivity activity = open(item.getTitle()).get();

        // The activity asks for write-storage permission on open.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // An empty result array is what a cancelled request delivers, and the test passes only if
        // handling it does not throw.
        activity.onRequestPermissionsResult(1, asked, new int[0]);
    }
}
