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

    static void access$3300(Audio589972 activity, AudioItem item, DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    static void access$5100(Audio589972 activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    static void access$5300(Audio589972 activity) {
        activity.finishTrackInfoLookup();
    }

    static void access$5500(Audio589972 activity) {
        activity.refreshControls();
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

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.version = name;
        Audio589972_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589972$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589972$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589972$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589972$19(this);
    }
}
