/*
 * Connects the shared audio screen to this album's playlist manager and to four per-item helpers
 * that write into its info fields and its error message. The info fields are shown through
 * updateTrackInfo. The playlist is read through getSharedPlaylist and written through
 * setSharedPlaylist on the manager. Unlike the other album screens, the description field is fed
 * from the item's description rather than its url.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589952: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589952 extends AudioActivity {
    /**
     * Written by Audio589952DownloadListener only for codes -3 and -1, and returned by
     * getDownloadErrorMessage.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    boolean trackInfoShown;

    /**
     * The arguments go in the order title, artist, album, genre, extra, description; all six must
     * be set first.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoDescription);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589952_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589952_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist is read through the manager's shared playlist accessor.
        return Audio589952_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name given here is stored in the playlist's basePath field, and the playlist is then
        // passed to the manager.
        playlist.basePath = name;
        Audio589952_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589952DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589952TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589952ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589952TrackInfoErrorRunnable(this);
    }
}
