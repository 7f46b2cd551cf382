/*
 * Downloads an RSS feed into app-private storage and turns the saved copy into an RSSFeed.
 * downloadFile must have run at least once before readFile, because readFile and addDownloadLink
 * both open the same fixed file name and read nothing else; with no file, readFile returns null.
 * readFile parses the file with SAX through an RSSFeedHandler built from the two playlist lists.
 * It then re-reads the raw text so that addDownloadLink can fill in each item's download link by
 * position. The two read passes share only that file and the lists given to the constructor.
 */
package com.eldero.habibrss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FileIO {

    /**
     * Default feed address, used only when the "settings" preferences hold no "feed_url" value.
     */
    private final String URL_STRING = "https://feeds.soundcloud.com/users/soundcloud:users:00000000/sounds.rss";
    private final String FILENAME = "news_feed.xml";
    private Context context = null;
    /**
     * Stored as given, not copied, and passed on to each RSSFeedHandler that readFile creates.
     */
    private ArrayList<String> playlists;
    private ArrayList<String> playlists_readable;

    public FileIO(Context context, ArrayList<String> p, ArrayList<String> pr) {
        this.context = context;
        this.playlists = p;
        this.playlists_readable = pr;
    }


    /**
     * Without an active connection this does nothing, so the previous copy stays. The input is
     * opened before the output, so a failure to reach the address leaves the old file untouched.
     * Once the output is open the old file is truncated, so an IOException during the copy leaves
     * only the bytes copied so far.
     */
    public void downloadFile() {

        //check for network first
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {

            // Both streams are closed however the copy ends.
            try (InputStream inputStream = new URL(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("feed_url", URL_STRING)).openStream();
                 FileOutputStream fileOutputStream = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) { //MODE_PRIVATE means create a new file or overwrite an existing file.
                byte[] buffer = new byte[1024];
                int length = inputStream.read(buffer);

                // read returns -1 only at end of stream. Each pass writes just the bytes actually
                // filled, for example 300 on a short last read rather than the whole 1024-byte
                // buffer.
                while (length != -1) {
                    fileOutputStream.write(buffer, 0, length);
                    length = inputStream.read(buffer);
                }

            } catch (IOException e) {
                Log.e("News reader", e.toString());

            }
        }
        else {
            Log.d("habibrss","FILE IO download failed! connect to the Net please...");
        }
    }


    /**
     * Returns null instead of throwing on any failure, including a missing file, malformed XML or
     * an IOException from addDownloadLink.
     */
    public RSSFeed readFile() {

        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();

            // never resolve external entities of the downloaded feed
            xmlR.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty source makes every external entity expand to nothing, so parsing
                    // never opens files or addresses named inside the feed.
                    return new InputSource(new StringReader(""));
                }
            });

            RSSFeedHandler newsfeedHandler = new RSSFeedHandler(playlists, playlists_readable);

            xmlR.setContentHandler(newsfeedHandler);

            FileInputStream fileInputStream = context.openFileInput(FILENAME);
            //we need to provide the xml data as an input stream or as an  input source.
            xmlR.parse(new InputSource(fileInputStream));

            RSSFeed newsfeed = newsfeedHandler.getFeed();

            // Runs only after a successful parse, because it indexes into the items the handler
            // built.
            addDownloadLink(newsfeed);

            return newsfeed;


         } catch (Exception e)
                {
                  Log.d("habibrss","Exceptioى in ReadFile: "+e.toString());
                  return null;
                }

    }

    /**
     * Gives the n-th line containing "url=" to item n, so it depends on each such line belonging
     * to one item, in item order. The link is the second quoted value on the line. For
     * type="audio/mpeg" url="U", splitting on quotes yields the text before type=, then
     * audio/mpeg, then url=, then U at index 3. The elapsed time is measured only for the log.
     */
    public void addDownloadLink (RSSFeed newsfeed) throws IOException {

        FileInputStream fileInputStream = context.openFileInput(FILENAME);
        String line;
        long time = System.currentTimeMillis();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            line = reader.readLine();
            int index = 0;

            while(line != null){
                // the enclosure url is the 4th quote-separated part of the line
                if (line.contains("url=")) {

                        String [] str = line.split("\"");
                        newsfeed.getItem(index).setLink_download(str[3]);
                        index++;
                    }

                  line = reader.readLine();
        }
            
        } finally {
            fileInputStream.close();
        }

        time = System.currentTimeMillis() - time;
        Log.d("habibrss", "Time = "+ time);

    }

}
