/*
 * Binds album 589972's screen to its playlist manager and its listener classes. The listeners fill
 * the info fields and the showingTrackInfo flag, and updateTrackInfo turns the fields into the
 * dialog text. Download failures reach the toast through errorMessage.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589972: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589972 extends AudioActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

    /**
     * Six fields in dialog order; showTrackInfo drops the empty ones, so an item with only a title
     * and url shows two lines.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589972_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589972_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589972_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * This manager takes the name from playlist.version, not from name or title as the other
     * screens do.
     */
    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.version = name;
        Audio589972_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Set by Audio589972DownloadListener only for error codes -3 and -1; otherwise it keeps its
     * earlier value.
     */
    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589972DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589972TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589972ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589972TrackInfoErrorRunnable(this);
    }
}
