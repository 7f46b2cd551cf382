/*
 * Shows feed items grouped by playlist. A background thread downloads the feed, then the UI thread
 * parses it into feed and refreshes the spinner, whose adapter sits over the shared readable-name
 * list. The end of loading, every spinner change and every resume call updateDisplay, which
 * rebuilds shownItems and a fresh list adapter for the chosen playlist. Rows and shownItems share
 * positions, so a tap opens ItemActivity with the tapped item's fields as extras.
 */
package com.eldero.habibrss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Launcher: refreshes and reads the feed, then lists the items of the playlist chosen in the
 * spinner; the last playlist lists the stored favorites.
 */
public class ItemsActivity extends AppCompatActivity {

    HHReaderApp app;
    RSSFeed feed;
    Spinner spinner;
    ListView listView;
    ArrayAdapter<String> playlistAdapter;
    /**
     * Kept in the same order as the list rows, so a row position indexes it directly.
     */
    ArrayList<RSSItem> shownItems = new ArrayList<RSSItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        app = (HHReaderApp) getApplication();
        spinner = findViewById(R.id.spinner);
        listView = findViewById(R.id.listView);

        // The adapter is built over app.playlists_readable itself, so once readFile fills that
        // list, notifyDataSetChanged is enough to show the names.
        playlistAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, app.playlists_readable);
        playlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(playlistAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RSSItem item = shownItems.get(position);
                Intent intent = new Intent(ItemsActivity.this, ItemActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("link_download", item.getLink_download());
                intent.putExtra("pubdate", item.getPubDate());
                intent.putExtra("playlist", item.getPlaylist());
                startActivity(intent);
            }
        });

        final FileIO io = new FileIO(this, app.playlists, app.playlists_readable);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network work stays off the main thread, and the read is queued only after the
                // download returns, so it sees the newest stored file.
                io.downloadFile();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // read here so the lists behind the spinner only change on the UI thread
                        feed = io.readFile();
                        playlistAdapter.notifyDataSetChanged();
                        updateDisplay();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a favorite added or removed in ItemActivity shows on return
        updateDisplay();
    }

    void updateDisplay() {
        // This is -1 while nothing is selected, for example before the playlists load.
        int playlist = spinner.getSelectedItemPosition();
        shownItems.clear();
        // With empty lists, size() - 1 is also -1, so without the >= 0 check an unloaded screen
        // would take the favorites branch.
        if (playlist >= 0 && playlist == app.playlists.size() - 1) {
            SharedPreferences favorites = getSharedPreferences("favorites", MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : favorites.getAll().entrySet()) {
                shownItems.add(new RSSItem(app.playlists, app.playlists_readable, entry.getKey(), (String) entry.getValue()));
            }
        } else if (feed != null) {
            for (int i = 0; i < feed.getItemCount(); i++) {
                if (feed.getItem(i).getPlaylist() == playlist) shownItems.add(feed.getItem(i));
            }
        }

        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (RSSItem item : shownItems) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("title", item.getTitle());
            // An empty recent mark leaves a trailing space, as in " تاريخ النشر (15/11/2026) ".
            row.put("date", item.getPubDateFormatted() + " " + item.recent);
            rows.add(row);
        }
        // Rows are built in shownItems order, which keeps row positions and item positions matched
        // for the click handler.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "date"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
