/*
 * Robolectric tests of the feed path. serveFeed points the feed_url setting at a loopback
 * FeedServer that serves the sample feed, downloadFile stores the answer as news_feed.xml, and
 * readFile parses that file while filling the application's playlist lists. The store and stored
 * helpers write and read that file directly, so a test can set it up or check it without the
 * network. tearDown stops each test's server.
 */
package com.eldero.habibrss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import feedhost.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    HHReaderApp app;
    FeedServer server;
    FileIO io;

    @Before
    public void setUp() throws Exception {
        app = (HHReaderApp) RuntimeEnvironment.getApplication();
        server = Phone.serveFeed(app);
        io = new FileIO(app, app.playlists, app.playlists_readable);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    byte[] stored() throws Exception {
        return Files.readAllBytes(app.getFileStreamPath("news_feed.xml").toPath());
    }

    void store(String feed) throws Exception {
        FileOutputStream out = app.openFileOutput("news_feed.xml", Context.MODE_PRIVATE);
        out.write(feed.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void bootStartsTheServiceThatStoresTheServedFeed() throws Exception {
        Intent started = Phone.boot(app);

        assertEquals(NewsReaderService.class.getName(), started.getComponent().getClassName());
        // The stored file must match the served bytes exactly, so downloadFile writes the body
        // unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/feedhost/feed.xml")), stored());
        assertEquals(4, io.readFile().getItemCount());
    }

    @Test
    public void downloadOfflineLeavesTheStoredFileAlone() throws Exception {
        store("old");
        // With no active network, downloadFile must leave the earlier file as it was.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        io.downloadFile();

        assertEquals("old", new String(stored(), StandardCharsets.UTF_8));
    }

    @Test
    public void readFileParsesTheServedFeed() throws Exception {
        io.downloadFile();
        RSSFeed feed = io.readFile();

        // Both lists are filled in matching order from the served feed, with the favorites entry
        // last.
        assertEquals(Arrays.asList("خطبة", "سورة", "الأربعين", "منهاج", "المفضلة"), app.playlists);
        assertEquals(Arrays.asList("خطب الجمعة", "تلاوات عطرة", "كتاب الأربعين للغزالي", "كتاب المنهاج للغزالي", "المفضلة"), app.playlists_readable);
        assertEquals(4, feed.getItemCount());
        RSSItem item = feed.getItem(1);
        assertEquals("سورة الكهف", item.getTitle());
        assertEquals("https://audio.example.org/kahf", item.getLink());
        assertEquals("https://audio.example.org/kahf.mp3", item.getLink_download());
        // The second item's title holds the سورة key, so it lands in playlist 1.
        assertEquals(1, item.getPlaylist());
        assertEquals(3, feed.getItem(3).getPlaylist());
        assertEquals("https://audio.example.org/minhaj-1.mp3", feed.getItem(3).getLink_download());
    }

    @Test
    public void plainTitleGivesDefaultPlaylistsAndRecentMark() throws Exception {
        // The date is written in the feed's date pattern with the current time, so the first item
        // counts as recent.
        String now = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
        // The channel title "Feed" names no playlists, so readFile falls back to its default
        // eight.
        store("<rss><channel><title>Feed</title><pubDate>" + now + "</pubDate>\n"
                + "<item><title>خطبة &amp; سورة</title><pubDate>" + now + "</pubDate><link>a</link>\n"
                + "<enclosure type=\"audio/mpeg\" url=\"a.mp3\" length=\"1\"/></item>\n"
                + "<item><title>الأذكار</title><pubDate>Mon, 02 Nov 2020 19:15:00 +0000</pubDate><link>b</link>\n"
                + "<enclosure type=\"audio/mpeg\" url=\"b.mp3\" length=\"1\"/></item></channel></rss>");

        RSSFeed feed = io.readFile();

        assertEquals(8, app.playlists.size());
        assertEquals("خطبة", app.playlists.get(6));
        assertEquals("كتاب الأذكار للنووي", app.playlists_readable.get(3));
        assertEquals("خطبة & سورة", feed.getItem(0).getTitle());
        // The &amp; entity comes back as "&", and a title with both خطبة and سورة still lands in
        // index 6, the خطبة key.
        assertEquals(6, feed.getItem(0).getPlaylist());
        assertEquals("إضافة جديدة", feed.getItem(0).recent);
        assertEquals(3, feed.getItem(1).getPlaylist());
        // An old date gives an empty recent mark, not null.
        assertEquals("", feed.getItem(1).recent);
        assertEquals("b.mp3", feed.getItem(1).getLink_download());
    }

    @Test
    public void readFileGivesNullForMissingOrBadFile() throws Exception {
        // A missing file and a truncated document both give null rather than an exception.
        app.deleteFile("news_feed.xml");
        assertNull(io.readFile());
        store("<rss><channel><title>");
        assertNull(io.readFile());
    }

    @Test
    public void itemModelRules() {
        // The item is built while the lists are still empty, and the asserts below pass only
        // because it looks the lists up when asked.
        RSSItem item = new RSSItem(app.playlists, app.playlists_readable, "link", "2|شرح الأربعين|x.mp3");
        app.playlists.addAll(Arrays.asList("خطبة", "سورة", "الأربعين"));
        app.playlists_readable.addAll(Arrays.asList("خطب", "تلاوات", "كتاب الأربعين"));
        assertEquals(2, item.getPlaylist());
        assertEquals("x.mp3", item.getLink_download());
        assertEquals("كتاب الأربعين", item.getPlaylistInArabic());
        // A stored favorite carries no date, so the formatted date is empty.
        assertEquals("", item.getPubDateFormatted());

        // setTitle recomputes the playlist from the new title: "سورة في خطبة" gives 1.
        item.setTitle("سورة في خطبة");
        assertEquals(1, item.getPlaylist());
        // The surrounding spaces are tolerated, and the date shows as dd/MM/yyyy after its label.
        item.setPubDate(" Fri, 04 Dec 2026 12:00:00 +0000 ");
        assertEquals(" تاريخ النشر (04/12/2026)", item.getPubDateFormatted());
        item.setPubDate("yesterday");
        assertEquals("", item.getPubDateFormatted());

        // Under an Arabic default locale, the same date is printed with Arabic-Indic digits.
        Locale.setDefault(new Locale("ar"));
        item = new RSSItem(app.playlists, app.playlists_readable);
        item.setPubDate("Fri, 04 Dec 2026 12:00:00 +0000");
        assertEquals(" تاريخ النشر (٠٤/١٢/٢٠٢٦)", item.getPubDateFormatted());
    }
}
