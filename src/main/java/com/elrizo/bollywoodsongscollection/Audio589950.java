/*
 * Connects the shared audio screen to this album's playlist manager and to four per-item helpers:
 * a download listener, a track info listener, a fallback task and an error task. The helpers write
 * into this activity's fields and call its two small wrappers. updateTrackInfoFields pushes the
 * six info fields to showTrackInfo, and updateControls refreshes the controls. Playlist reads and
 * writes go through the manager class.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589950: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589950 extends AudioActivity {
    /**
     * Set by Audio589950DownloadListener only for codes -3 and -1, and returned by
     * getDownloadErrorMessage.
     */
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Set to true by both info paths after the fields are shown, and never cleared in the code
     * here.
     */
    boolean trackInfoLoaded;

    /**
     * The argument order is title, artist, album, year, comment, url. The helpers must assign all
     * six before calling this.
     */
    void updateTrackInfoFields() {
        showTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }

    /**
     * A thin wrapper so the helper classes call refreshControls through this activity.
     */
    void updateControls() {
        refreshControls();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589950_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589950_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589950_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name goes onto the playlist before the manager stores it.
        playlist.name = name;
        Audio589950_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadError;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589950DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589950TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        // The returned task fills the info fields from the item alone, with artist, album and year
        // left blank.
        return new Audio589950ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589950TrackInfoErrorRunnable(this);
    }
}
