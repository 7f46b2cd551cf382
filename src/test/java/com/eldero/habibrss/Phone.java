/*
 * Helpers shared by the tests and Launch, which wait by polling because the app does its feed work
 * on its own threads.
 */
package com.eldero.habibrss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;

import feedhost.FeedServer;

/** The phone's part in the tests and the start: the feed host, the boot, the main thread. */
class Phone {

    static FeedServer serveFeed(Context context) throws Exception {
        FeedServer server = new FeedServer(Paths.get("stubs/feedhost/feed.xml"));
        // commit writes synchronously, so the URL is saved by the time serveFeed returns.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("feed_url", server.url()).commit();
        return server;
    }

    /** Delivers BOOT_COMPLETED and runs the service that the receiver starts until it stops. */
    static Intent boot(Context context) throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService();
        ServiceController<NewsReaderService> service = Robolectric.buildService(NewsReaderService.class, started).create().startCommand(0, 1);
        // Polls for up to 500 × 20 ms, about 10 s, until the worker has handled the intent and
        // stopped itself, and returns even on timeout.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
        return started;
    }

    static void waitForFeed(ItemsActivity activity) throws Exception {
        // Same 10 s bound; each pass idles the main looper so the posted runOnUiThread block can
        // run and set feed.
        for (int i = 0; i < 500 && activity.feed == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
