/*
 * Shows one feed item whose title, links and playlist index arrive as intent extras, and lets the
 * user favorite, play, download or share it. Favorites live in the "favorites" preferences keyed
 * by the item's web link. Playing prefers a local copy in the public Downloads directory, named
 * from the title by mp3File, and otherwise streams the download link. Downloads go through
 * DownloadManager, and the onComplete receiver matches the finished id against download_refid to
 * restore the links. onCreate registers that receiver and onDestroy unregisters it. onResume looks
 * up tv_opendownload before the user can start a download, so the view exists when onComplete uses
 * it.
 */
package com.eldero.habibrss;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class ItemActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    ToggleButton addToFavBtn;
    HHReaderApp app;

    /**
     * Zero until the first enqueue in onClick, and then holds the id of the latest download
     * requested from this screen.
     */
    private long download_refid;
    private DownloadManager downloadManager;
    private Uri Download_Uri;
    TextView linkdownloadTextView,tv_opendownload;

    /**
     * DownloadManager broadcasts completion for every download on the device, so the id check
     * limits the reaction to this screen's own request.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {


            long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (download_id == download_refid) {
                Log.d("habibrss", "In BroadcastReceiver() after download: " + download_id);
                // A failed or cancelled download sends the same broadcast, so only a successful
                // one is announced; the download link comes back either way.
                Cursor status = downloadManager.query(new DownloadManager.Query().setFilterById(download_id));
                // The cursor holds at most the one row matching the id, so moveToFirst alone
                // decides whether a status can be read; the cursor is closed after the check.
                if (status.moveToFirst() && status.getInt(status.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(ItemActivity.this, " تم تحميل الملف الصوتي ", Toast.LENGTH_SHORT).show();
                //Show Link to view Mp3 file
                tv_opendownload.setVisibility(View.VISIBLE);
                }
                status.close();
                linkdownloadTextView.setVisibility(View.VISIBLE);


            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        //Make action Bar green
        try{
            // Any failure here, such as a missing action bar, is swallowed and leaves the default
            // colors.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#75a7ab")));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBAr));

        } catch (Exception e) {
        }

        final TextView titleTextView = findViewById(R.id.titleTextView);
        TextView linkTextView = findViewById(R.id.linkTextView);
        TextView soundcloudTextView = findViewById(R.id.soundcloud);
         linkdownloadTextView = findViewById(R.id.linkdownloadTextView);

        app = (HHReaderApp)  getApplication();

        Intent intent = getIntent();
        final String pubdate = intent.getStringExtra("pubdate");
        final String title = intent.getStringExtra("title");
        titleTextView.setText(title);
        linkTextView.setOnClickListener(this);
        soundcloudTextView.setOnClickListener(this);
        linkdownloadTextView.setOnClickListener(this);

        // Defaults to index 0 when the extra is absent. The index selects the playlist name that
        // picks the book image below, and any name not listed falls back to the same image as
        // "خطبة".
        final int playlist = intent.getIntExtra("playlist", 0);

        ImageView bookImageView = findViewById(R.id.bookView);


        //BOOK IMAGES FOR EACH TITLE
        if(app.playlists.get(playlist).equals("الأربعين"))
            bookImageView.setImageResource(R.drawable.arba3een);
        else if (app.playlists.get(playlist).equals("منهاج"))
            bookImageView.setImageResource(R.drawable.minhaj);
        else if (app.playlists.get(playlist).equals("الحديقة"))
            bookImageView.setImageResource(R.drawable.hadigah);
        else if (app.playlists.get(playlist).equals("درس الروحة"))
            bookImageView.setImageResource(R.drawable.momenoun);
        else if (app.playlists.get(playlist).equals("سورة"))
            bookImageView.setImageResource(R.drawable.quran);
        else if (app.playlists.get(playlist).equals("خطبة"))
            bookImageView.setImageResource(R.drawable.jummah);
        else if (app.playlists.get(playlist).equals("الأذكار"))
            bookImageView.setImageResource(R.drawable.athkar);
        else
            bookImageView.setImageResource(R.drawable.jummah);

        //FAVORITES
        sharedPreferences = getSharedPreferences("favorites", MODE_PRIVATE);
        final String link = intent.getStringExtra("link");
        final String link_download = intent.getStringExtra("link_download");
        ToggleButton addToFavBtn = findViewById(R.id.toggleButton);

        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a preference write.
        if (sharedPreferences.contains(link)) {
            addToFavBtn.setChecked(true);
            addToFavBtn.setButtonDrawable(android.R.drawable.btn_star_big_on);
        }


        addToFavBtn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (isChecked) {
                        buttonView.setButtonDrawable(android.R.drawable.btn_star_big_on);
                        // The value packs the playlist index, title and download link with "|"
                        // separators. For example, playlist 2, title T and link D are stored as
                        // "2|T|D".
                        editor.putString(link, playlist + "|" + title + "|" + link_download );

                    } else {

                        buttonView.setButtonDrawable(android.R.drawable.btn_star_big_off);
                        editor.remove(link);

                    }

                editor.apply();
            }
        });

        //DONWLOAD MP3
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Parsed once here and reused for every download request made from this screen.
        Download_Uri = Uri.parse(link_download);

        // The result is not used; on API 23 and later this only shows the permission prompt when
        // storage writing is not yet granted.
        isStoragePermissionGranted();
    }

    /**
     * True only when an active network exists and reports itself connected. A present but
     * disconnected network counts as off.
     */
    private boolean isNetOn()  {

        //check for net first

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) return true;
        else return false;

    }

    @Override
    protected void onResume() {

        super.onResume();
        //Show or hide "done" link button
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        tv_opendownload = findViewById(R.id.tv_opendownload);

        // The file is checked on every resume, so the "open downloads" link follows files added or
        // deleted while this screen was in the background. Any exception leaves it hidden.
        tv_opendownload.setVisibility(View.GONE);

        try{

        if(isMP3downloaded(title)) tv_opendownload.setVisibility(View.VISIBLE);
        else tv_opendownload.setVisibility(View.GONE);
        }

        catch(Exception ex) {

        Log.d("habibrss", "Path = "+ "Hide/Show link in detail activity failed..."+ex.toString());
        }

    }

    // checking if file path exists before opening it
    private boolean isMP3downloaded (String title) {

        // A title that mp3File rejects counts as not downloaded. Otherwise the answer is whether a
        // regular file exists at that path.
        File file;
        try {
            file = mp3File(title);
        } catch (IOException e) {
            Log.d("habibrss", "Exception: " + e.getMessage());
            return false;
        }
        Log.d("habibrss", "Path = "+ file.getPath());
        return file.isFile();
    }

    /**
     * Maps a title to Downloads/title.mp3 and throws if the canonical path leaves the Downloads
     * directory. For example, the title "../a" resolves to the parent directory and fails the
     * prefix check. The separator appended to basePath stops a sibling directory whose name merely
     * starts with the same letters from passing.
     */
    private File mp3File(String title) throws IOException {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(base, title + ".mp3");
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + title);
        }
        return file;
    }


    @Override
    public void onClick(View view) {

        // Open link to see post details on website

        Intent intent = getIntent();
        final String title = intent.getStringExtra("title");

        // Opens the item's web page in whatever app handles the link. With no connection it shows
        // a notice and returns without opening anything.
        if (view.getId() == R.id.soundcloud) {

            try{

                if(!isNetOn()) {
                    Toast.makeText(this, "   يرجى تشغيل النت أولا...  " , Toast.LENGTH_SHORT).show();
                    return;
                }

                String link = intent.getStringExtra("link");

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(webIntent);

             }catch(Exception e){
                Log.d("habibrss", "Exception: " + e.getMessage());
                }
        }

        else if (view.getId() == R.id.linkTextView) {

                    // allow file:// uris to be passed to the player
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                 Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                 m.invoke(null);
                        } catch(Exception e) {
                            Log.d("habibrss", "Exception: " + e.toString());
                            }
                        }

                      // A local copy is played from disk even when offline. Only the streaming
                      // path below needs the network.
                      if (isMP3downloaded(title)) {

                        try {
                            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                            File file = mp3File(title);
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            fileIntent.setDataAndType(Uri.fromFile(file), "audio/*");
                            startActivity(Intent.createChooser(fileIntent, "إختيار مشغل الملف الصوتي المحمّل..."));

                        } catch (Exception e) {
                            // Any failure to open the local file falls back to the item's web page
                            // rather than the stream.
                            Log.d("habibrss", "Exception: " + e.getMessage());
                            String link = intent.getStringExtra("link");
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(webIntent);
                        }
                    }

                    else {

                        if(!isNetOn()) {
                            Toast.makeText(this, "   يرجى تشغيل النت أولا...  " , Toast.LENGTH_SHORT ).show();
                            return;
                    }

                    try{

                    final String link_download = intent.getStringExtra("link_download");
                    Intent streamIntent = new Intent(Intent.ACTION_VIEW);
                    streamIntent.setDataAndType(Uri.parse(link_download), "audio/*");
                    // The chooser lists the apps able to play the audio stream. A failure falls
                    // back to the web page.
                    streamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(Intent.createChooser(streamIntent, "إختيار مشغل الملف الصوتي من النت..."));

                    }
                    catch(Exception e){
                        Log.d("habibrss", "exception: " +e.getMessage());
                        String link = intent.getStringExtra("link");
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(webIntent);
                    }

                }
        }

        else if (view.getId() == R.id.linkdownloadTextView) {

            if(!isNetOn()) {
                Toast.makeText(this, "   يرجى تشغيل النت أولا...  " , Toast.LENGTH_SHORT).show();
                return;
            }

            try{
            // Called only to validate the title, because an unsafe name throws before anything is
            // queued and takes the fallback path below. The download destination uses the same
            // Downloads/title.mp3 name, so isMP3downloaded finds it later.
            mp3File(title);
            Toast.makeText(ItemActivity.this," جاري تحميل الملف الصوتي... سيتم اعلامكم عند الانتهاء ان شاء الله تعالى ",
                Toast.LENGTH_LONG).show();
            // The link stays hidden until onComplete shows it again, so it cannot be clicked twice
            // for one download.
            view.setVisibility(View.GONE);

            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            // Either Wi-Fi or mobile data may be used, but not while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);

            request.setTitle(title + ".mp3");
            request.setDescription(" جاري تحميل "+ title +".mp3");
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("audio/*");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + title + ".mp3");

            // the returned id is matched in onComplete
            download_refid = downloadManager.enqueue(request);

                Log.d("habibrss", "Download Ref ID " + download_refid + " To: " + Environment.DIRECTORY_DOWNLOADS +
                    File.separator + title + ".mp3");

            }
        catch(Exception e){
                // Any failure, including a rejected title, hands the download link to an external
                // viewer instead.
                Log.d("habibrss", "exception: " +e.getMessage());

                final String link_download = intent.getStringExtra("link_download");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_download));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(webIntent);

            }
        }

    }


    /**
     * Builds a plain-text greeting with the title, web link and download link. A missing extra
     * appears as the text "null".
     */
    public void onClick_share(View view){

        Intent intent = getIntent();
        String msg = "السلام عليكم ورحمة الله و بركاته" +"\n";
        msg += "تطبيق صوتيات الشيخ سالم العمري";
        msg += "\n\n";
        msg += intent.getStringExtra("title");
        msg += "\n\n";
        msg += "للاستماع: ";
        msg += intent.getStringExtra("link");
        msg += "\n";
        msg += "للتحميل: ";
        msg += intent.getStringExtra("link_download");
        msg += "\n";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(shareIntent, "المشاركة عبر: "));

        }


    /**
     * Opens the system list of downloads, and only for the tv_opendownload view.
     */
    public void  onClick_opendownload (View view) {

                if (view.getId() == R.id.tv_opendownload) {
                Intent open_downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(open_downloads);
            }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it the receiver would outlive the
        // activity.
        unregisterReceiver(onComplete);//you must unregister the recevier created earlier
    }


    public boolean isStoragePermissionGranted() {
        // Below API 23 storage permissions are granted at install, so this returns true at once.
        // Otherwise it returns false after asking for both write and read access with request code
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Index 0 is the write permission, first in the array requested with code 1; the value is
        // not acted on. A cancelled request delivers no results and counts as denied.
        int read = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

    }

}
