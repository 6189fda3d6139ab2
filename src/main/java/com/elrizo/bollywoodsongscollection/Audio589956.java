/*
 * Connects the shared audio screen to this album's playlist manager and to four per-item helpers.
 * Three helpers write into this activity's fields: the download listener stores an error message,
 * and the info listener and fallback task fill the info fields before calling updateTrackInfo. The
 * playlist is read through getLoadedPlaylist and written through setLoadedPlaylist on the manager.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589956: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589956 extends AudioActivity {
    /**
     * Written by Audio589956DownloadListener only for codes -3 and -1, and returned by
     * getDownloadErrorMessage.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Both info paths set this to true right after the fields are shown; nothing here sets it back
     * to false.
     */
    boolean showingTrackInfo;

    /**
     * The order is title, artist, album, genre, comment, path, and infoPath receives the item's
     * url.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589956_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589956_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589956_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name passed in is stored in the playlist's type field, not a name field, before the
        // manager stores the playlist.
        playlist.type = name;
        Audio589956_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589956DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589956TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589956ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589956TrackInfoErrorRunnable(this);
    }
}
