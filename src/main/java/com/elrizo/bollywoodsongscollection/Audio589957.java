/*
 * Connects the shared audio screen to this album's playlist manager and to four per-item helpers.
 * The download listener stores some error messages in downloadMessage. The fallback task fills the
 * info fields from the item and calls updateTrackInfo. The error task only removes the progress
 * dialog and shows a toast. Playlist reads and writes and the action prefix go through the manager
 * class.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589957: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589957 extends AudioActivity {
    /**
     * Written by Audio589957DownloadListener only for codes -3 and -1, and returned by
     * getDownloadErrorMessage.
     */
    String downloadMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;

    /**
     * The order is title, artist, album, genre, comment, url; assign all six before calling.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589957_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        // The manager's accessor here is getPrefix; its value is returned unchanged.
        return Audio589957_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589957_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name is set on the playlist before setLoadedPlaylist receives it.
        playlist.name = name;
        Audio589957_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589957DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589957TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589957ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589957TrackInfoErrorRunnable(this);
    }
}
