/*
 * Index i of playlists and of playlists_readable names the same playlist, and ItemsActivity treats
 * the last index as the favorites list.
 */
package com.eldero.habibrss;

import android.app.Application;

import java.util.ArrayList;

/**
 * Holds the playlist lists that FileIO fills from the feed title and the screens read.
 */
public class HHReaderApp extends Application {

    public ArrayList<String> playlists = new ArrayList<String>();
    public ArrayList<String> playlists_readable = new ArrayList<String>();
}
