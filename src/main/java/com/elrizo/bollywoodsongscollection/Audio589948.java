/*
 * Connects the shared audio screen to this album's playlist manager and to four helper objects it
 * builds for each item: a download listener, a track info listener, a fallback task and an error
 * task. Each factory hands this activity to the new helper so the helper can reach back into it.
 * Playlist reads and writes go through the manager class rather than a field here. The six info
 * fields are held until updateTrackInfo passes them together to showTrackInfo.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589948: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589948 extends AudioActivity {
    /**
     * Returned as is by getDownloadErrorMessage, so it stays null until something assigns it.
     */
    String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoDescription;
    boolean trackInfoReady;

    /**
     * Arguments go to showTrackInfo in this fixed order: title, artist, album, year, notes,
     * description. Swapping two fields here swaps what those display positions get.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoNotes, infoDescription);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589948_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589948_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589948_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        // The name is written into the playlist before it reaches the manager, so the object the
        // manager receives already carries it.
        playlist.name = name;
        Audio589948_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoErrorTask(this);
    }
}
