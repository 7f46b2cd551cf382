/*
 * Holds one feed entry: title, links, raw publication date, playlist index, recent marker and
 * favorite flag. The playlist index is found by matching the title against the shared
 * app_playlists, and getPlaylistInArabic reads the readable name at that index. The second
 * constructor rebuilds an item from a stored "playlist|title|link_download" string.
 */
package com.eldero.habibrss;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RSSItem {


    private String title = null;
    private String description = null;
    private String link = null;
    private String pubDate = null;
    private String link_download = null;
    /**
     * Stays -1 until setTitle finds a playlist name inside the title.
     */
    private int playlist = -1;
    /**
     * Written by RSSFeedHandler from the publication date. It is empty when the date is old or
     * unreadable.
     */
    public String recent = "";
    char favorite;

  /**
   * Each item holds its own formatters, so none is shared between instances. Feed dates use
   * English day and month names whatever the device's language.
   */
  private SimpleDateFormat dateOutFormat= new SimpleDateFormat("(dd/MM/yyyy)");
   private SimpleDateFormat dateInFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    ArrayList<String> playlists_readable,app_playlists;

  public RSSItem(ArrayList<String> app_playlists,ArrayList<String> playlists_readable) {
      this.app_playlists = app_playlists;
      this.playlists_readable = playlists_readable;
    }

/*From previous data: "playlist|title|link_download"*/
    public RSSItem(ArrayList<String> app_playlists,ArrayList<String> playlists_readable,String link, String data) {
        this.app_playlists = app_playlists;
        this.playlists_readable = playlists_readable;
        // For "2|T|D" this gives playlist 2, title "T" and link_download "D". The data needs three
        // fields with an integer first. split drops trailing empty fields, so "2|T|" has only two
        // parts and indexing datAr[2] throws.
        String [] datAr=data.split("\\|");
        this.link=link;
        this.playlist=Integer.parseInt(datAr[0]);
        this.title=datAr[1];
        this.link_download=datAr[2];
    }


    public void setTitle(String title) {
        this.title = title;
        // The loop does not stop at a match, so the last matching index wins. With playlists [A,
        // AB] and title "xAB", playlist becomes 1.
        for(int i=0;i<app_playlists.size();i++) {
            if(title.contains(app_playlists.get(i))) this.playlist = i;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
 
        return link;
    }


    public void setPubDate(String pubDate) {

        this.pubDate = pubDate;
    }

    public String getPubDate() {
        return pubDate;
    }
    public Date getPubDate_asDate() {
        try {
            return  (pubDate != null)?dateInFormat.parse(pubDate):null;
        } catch (ParseException e) {
            Log.d("habibrss", e.toString());
        }
        return null;
    }

    public String getPubDateFormatted() {
        try {
            // Trims the date before parsing, unlike getPubDate_asDate. A date that fails to parse
            // is logged and yields "".
            return (pubDate != null) ? " تاريخ النشر " + dateOutFormat.format(dateInFormat.parse(pubDate.trim())) : "";
        } catch (ParseException e) {
            Log.d("habibrss", e.toString());
        }
        return "";
    }

    @Override
    public String toString() {
        return title;
    }


    public void setLink_download(String link_download) {
        this.link_download=link_download;
    }

    public String getLink_download() {
        return link_download;
    }

    public int getPlaylist() {
        return playlist;
    }

    public String getPlaylistInArabic() {
        // The caller must check that getPlaylist() is at least 0, because -1 makes get throw
        // IndexOutOfBoundsException.
        return playlists_readable.get(playlist);

    }

    public void setFav(char s)
    {favorite=s;}
    public char getFav()
    {return favorite;}
}
