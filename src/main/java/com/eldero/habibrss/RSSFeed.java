/*
 * Holds one parsed feed, with items kept in the order addItem receives them and read back by index
 * from 0 to getItemCount() - 1.
 */
package com.eldero.habibrss;

import java.util.ArrayList;

public class RSSFeed {

    private String title = null;
    private String pubDate = null;
    private ArrayList<RSSItem> items = new ArrayList<RSSItem>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void addItem(RSSItem item) {
        items.add(item);
    }

    public RSSItem getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }
}
