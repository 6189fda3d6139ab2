/*
 * Binds album 589985's screen to its playlist manager and its own callback and task classes.
 * AudioActivity calls the factory methods once per download or lookup. The detail fields, together
 * with detailLocation as the last line, become the dialog text through updateTrackInfo.
 */
package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589985: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589985 extends AudioActivity {
    String downloadErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailLocation;
    boolean showDetails;

    /**
     * Empty or null fields are skipped, so the dialog shows only the details that are known.
     */
    void updateTrackInfo() {
        showTrackInfo(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailLocation);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589985_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589985_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589985_PlaylistManager.getSharedPlaylist();
    }

    /**
     * The name goes into playlist.name, and the playlist becomes this manager's shared playlist.
     */
    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.name = name;
        Audio589985_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    /**
     * Each download gets its own TrackLookupCallback, bound to this screen and the chosen item.
     */
    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new TrackLookupCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackDetailsTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoErrorTask(this);
    }
}
