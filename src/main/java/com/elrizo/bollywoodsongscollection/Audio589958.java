/*
 * Binds album 589958's screen to its own playlist manager and listener classes. AudioActivity
 * calls the overrides to load, expand and read the playlist and to build a listener or runnable
 * for each download or lookup. Those listeners write back into the package-private fields.
 * updateTrackInfo then turns the six info fields into the dialog text.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589958: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589958 extends AudioActivity {
    String lastDownloadMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoSummary;
    String infoDetails;
    String infoLink;
    boolean trackInfoShown;

    /**
     * The order here is the line order of the dialog; showTrackInfo skips any field that is null
     * or empty.
     */
    void updateTrackInfo() {
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoSummary, infoDetails, infoLink);
    }

    /**
     * Only redraws the list views; it reads no playlist again.
     */
    void refreshPlaylist() {
        refreshControls();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589958_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589958_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589958_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * The name goes into playlist.name for this manager. expandPlaylist passes the screen title
     * here before it sends the EXPAND request.
     */
    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.name = name;
        Audio589958_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Holds whatever the download listener last stored, and null before that. handleDownloadResult
     * toasts it when a result has no path.
     */
    @Override
    String getDownloadErrorMessage() {
        return lastDownloadMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589958DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589958TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589958ShowInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589958TrackInfoErrorRunnable(this);
    }
}
