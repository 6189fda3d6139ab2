/*
 * Binds the shared audio screen to this album's playlist manager and to four per-item helpers.
 * Three of them write into this activity's package-private fields: the download listener stores an
 * error message, and the track info listener and fallback task fill the six info fields and then
 * call updateTrackInfo. The error task only closes the progress dialog and shows a toast. Playlist
 * reads and writes go through the manager class.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589949: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589949 extends AudioActivity {
    /**
     * Written by Audio589949DownloadListener.onError only for codes -3 and -1 and returned by
     * getDownloadErrorMessage. Any other code leaves the previous message in place.
     */
    String downloadErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackUrl;
    /**
     * Both info paths set this to true right after updateTrackInfo, and nothing shown here resets
     * it.
     */
    boolean trackInfoShown;

    /**
     * Must be called only after all six fields are assigned, because it reads them all in one
     * call, in the order title, artist, album, details, comment, url.
     */
    void updateTrackInfo() {
        showTrackInfo(trackTitle, trackArtist, trackAlbum, trackDetails, trackComment, trackUrl);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589949_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589949_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589949_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name is set on the playlist before it is handed to the manager.
        playlist.name = name;
        Audio589949_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589949DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589949TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        // The returned task uses only the item's title and url and blanks the other four fields
        // before opening the info dialog.
        return new Audio589949ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        // The returned task only removes the progress dialog and shows a long toast, so the info
        // fields keep whatever values they had.
        return new Audio589949TrackInfoErrorRunnable(this);
    }
}
