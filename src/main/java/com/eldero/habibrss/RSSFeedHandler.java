/*
 * Builds an RSSFeed from RSS XML as a SAX handler, collecting each element's text and acting on it
 * when the element closes. startElement raises a flag for title, link or pubDate and clears the
 * text buffer, characters appends to that buffer, and endElement passes the text to readText,
 * which consumes the raised flag. When an item closes, that item is added to the feed. The two
 * playlist lists passed in are shared with every RSSItem created here. The first title rewrites
 * those lists in place, before later item titles are matched against them.
 */
package com.eldero.habibrss;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSFeedHandler extends DefaultHandler {

    // for the feed itself
    RSSFeed feed;
    /**
     * These flags make only the first title and the first pubDate outside an item count as the
     * channel's own; later ones go to the current item.
     */
    boolean feedTitleHasBeenRead = false;
    boolean feedPubDateHasBeenRead = false;

    // for each item
    RSSItem item;

    // the structure of the feed
    boolean isItem = false;
    /**
     * Raised by startElement and cleared by readText once used. readText checks them in the order
     * title, link, pubDate and handles one per call.
     */
    boolean isTitle = false;
    boolean isDescription = false;
    boolean isLink = false;
    boolean isPubDate = false;
    boolean isEnclosure = false;

    // Text of the current element, which the parser may hand over in several chunks.
    StringBuilder text = new StringBuilder();

    /**
     * The first title rewrites these lists in place, and items index into them. They must stay the
     * same length, with entry i of one matching entry i of the other.
     */
    ArrayList<String> playlists, playlists_readable;


    RSSFeedHandler(ArrayList<String> playlists, ArrayList<String> playlists_readable) {
        this.playlists = playlists;
        this.playlists_readable = playlists_readable;
    }


    public RSSFeed getFeed() {
        return feed;
    }


    @Override
    public void startDocument() throws SAXException {
        feed = new RSSFeed();

        // Gives readText a target for any title or link that appears before the first item.
        item = new RSSItem(playlists, playlists_readable);

    }

    @Override
    public void endDocument() throws SAXException {
    }


    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Drops text gathered before this tag, such as whitespace between elements, so only this
        // element's characters are collected.
        text.setLength(0);
        if (qName.equals("item")) {
            item = new RSSItem(playlists, playlists_readable);
            isItem = true;
        } else if (qName.equals("title")) {
            isTitle = true;
        } else if (qName.equals("link")) {
            isLink = true;
        } else if (qName.equals("pubDate")) {
            isPubDate = true;
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // The element's whole text is read once the element ends.
        readText(text.toString());
        text.setLength(0);
        // The item is added to the feed only when its closing tag arrives; a new one replaces it
        // at the next item start.
        if (qName.equals("item")) {
            feed.addItem(item);
            isItem = false;
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    void readText(String chars) {
        if (isTitle) {
            // The first title the parser meets sets the channel title, whether or not it is inside
            // an item, since isItem is not checked here.
            if (!feedTitleHasBeenRead) {
                feedTitleHasBeenRead = true;
                /*
                 * the feed title may carry the playlist names after the title, separated by '|'
                 */
                // split takes a regex, so the bar is escaped. For "Name|A|B" the feed title is
                // "Name" and the playlists become A, B and the favorites entry.
                String[] titleParts = chars.split("\\|");
                // A title with no bar, including an empty one, gives a single part, so the else
                // branch loads the default playlists. For example, "" splits to [""], giving the
                // title "" and the defaults.
                feed.setTitle(titleParts[0]);
                if (titleParts.length > 1) {
                    //on the base of what we found above
                    playlists.clear();
                    for (int i = 1; i < titleParts.length; i++) {
                        playlists.add(titleParts[i]);
                    }
                    playlists.add("المفضلة");

                    // Each part gets the readable name for the first keyword it contains, checked
                    // top to bottom, or else the part itself. This keeps both lists in the same
                    // order and at the same length.
                    playlists_readable.clear();
                    for (int i = 1; i < titleParts.length; i++) {
                        if (titleParts[i].contains("الأربعين"))
                            playlists_readable.add("كتاب الأربعين للغزالي");
                        else if (titleParts[i].contains("منهاج"))
                            playlists_readable.add("كتاب المنهاج للغزالي");
                        else if (titleParts[i].contains("الحديقة"))
                            playlists_readable.add("كتاب الحديقة الأنيقة");
                        else if (titleParts[i].contains("درس الروحة"))
                            playlists_readable.add("دروس سورة المؤمنون");
                        else if (titleParts[i].contains("سورة"))
                            playlists_readable.add("تلاوات عطرة");
                        else if (titleParts[i].contains("خطبة"))
                            playlists_readable.add("خطب الجمعة");
                        else if (titleParts[i].contains("الأذكار"))
                            playlists_readable.add("كتاب الأذكار للنووي");
                        else playlists_readable.add(titleParts[i]);
                    }
                    playlists_readable.add("المفضلة");
                } else {/* default playlists */
                    // These defaults are paired by index with the readable names below, and both
                    // end with the same fixed entry.
                    playlists.clear();
                    playlists.add("الأربعين");
                    playlists.add("منهاج");
                    playlists.add("الحديقة");
                    playlists.add("الأذكار");
                    playlists.add("درس الروحة");
                    playlists.add("سورة");
                    playlists.add("خطبة");
                    playlists.add("المفضلة");

                    playlists_readable.clear();
                    playlists_readable.add("كتاب الأربعين للغزالي");
                    playlists_readable.add("كتاب المنهاج للغزالي");
                    playlists_readable.add("كتاب الحديقة الأنيقة");
                    playlists_readable.add("كتاب الأذكار للنووي");
                    playlists_readable.add("دروس سورة المؤمنون");
                    playlists_readable.add("تلاوات عطرة");
                    playlists_readable.add("خطب الجمعة");
                    playlists_readable.add("المفضلة");

                }
            } else {
                item.setTitle(chars);
            }
            isTitle = false;
        } else if (isLink) {
            item.setLink(chars);
            isLink = false;
        } else if (isPubDate) {
            // Only the first pubDate seen outside an item belongs to the channel. Any later one,
            // including one before the first item, goes to the current item.
            if (!feedPubDateHasBeenRead && !isItem) {
                feed.setPubDate(chars);
                feedPubDateHasBeenRead = true;
            } else {
                item.setPubDate(chars);
                /*Show if recent*/
                try {
                    // The deprecated Date(String) parser throws on text it cannot read, which the
                    // catch turns into an empty marker. The difference is taken as an absolute
                    // value, so future dates also count.
                    Date itemDate = new Date(chars);
                    long msec = Math.abs(itemDate.getTime() - System.currentTimeMillis());
                    long diffDays = TimeUnit.DAYS.convert(msec, TimeUnit.MILLISECONDS);
                    // TimeUnit.convert truncates the value. A gap of 4 days and 23 hours gives 4
                    // and sets the marker, while 5 days and 1 hour gives 5 and clears it.
                    item.recent = (diffDays < 5) ? "إضافة جديدة" : "";
                } catch (Exception e) {
                    item.recent = "";
                }
            }
            isPubDate = false;
        }
    }
}
