/*
 * Binds album 589979's screen to its playlist manager and listener classes. The listeners write
 * the detail fields, downloadErrorMessage and detailsReady. updateTrackInfo passes the detail
 * fields in order to showTrackInfo, which sets the dialog text.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589979: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589979 extends AudioActivity {
    String downloadErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailPath;
    boolean detailsReady;

    /**
     * Dialog lines in this order, skipping empty ones; detailPath holds the item's url.
     */
    void updateTrackInfo() {
        showTrackInfo(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailPath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589979_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589979_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589979_PlaylistManager.getSharedPlaylist();
    }

    /**
     * The name goes into playlist.title for this manager; expandPlaylist supplies the screen
     * title.
     */
    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.title = name;
        Audio589979_PlaylistManager.setSharedPlaylist(playlist);
    }

    /**
     * Null until the download listener stores a message for code -3 or -1.
     */
    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589979DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589979TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589979ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589979TrackInfoErrorRunnable(this);
    }
}
