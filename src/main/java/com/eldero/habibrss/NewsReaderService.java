/*
 * Only downloads the stored feed file and never parses it, so the shared playlist lists keep their
 * contents until an activity reads the file.
 */
package com.eldero.habibrss;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Refreshes the stored feed on its worker thread, then stops by itself.
 */
public class NewsReaderService extends IntentService {

    public NewsReaderService() {
        // IntentService uses this name for its worker thread.
        super("NewsReaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("habibrss", "Service refreshing the feed");
        HHReaderApp app = (HHReaderApp) getApplication();
        new FileIO(this, app.playlists, app.playlists_readable).downloadFile();
    }
}
