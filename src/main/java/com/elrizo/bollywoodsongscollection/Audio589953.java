/*
 * Connects the shared audio screen to this album's playlist manager and to four per-item helpers.
 * The helpers fill the info fields, end the lookup through cancelInfoRequest and show the fields
 * through updateInfoViews. Here the item's title is kept in itemName, while title holds the title
 * from the lookup, so the screen can show both. Playlist reads and writes go through the manager
 * class.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589953: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589953 extends AudioActivity {
    /**
     * Written by Audio589953DownloadListener only for codes -3 and -1, and returned by
     * getDownloadErrorMessage.
     */
    String downloadErrorMessage;
    String itemName;
    String title;
    String album;
    String artist;
    String extra;
    String itemUrl;
    boolean infoLoaded;

    /**
     * The order is item name, looked-up title, album, artist, extra, url. This differs from the
     * other album screens, where artist comes before album.
     */
    void updateInfoViews() {
        showTrackInfo(itemName, title, album, artist, extra, itemUrl);
    }

    /**
     * Only forwards to finishTrackInfoLookup and does nothing more.
     */
    void cancelInfoRequest() {
        finishTrackInfoLookup();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589953_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589953_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589953_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name is stored in the playlist's title field before the manager receives the
        // playlist.
        playlist.title = name;
        Audio589953_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589953DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589953TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589953ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589953TrackInfoErrorRunnable(this);
    }
}
