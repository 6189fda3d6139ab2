package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589952: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589952 extends AudioActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    boolean trackInfoShown;

    static void access$3300(Audio589952 activity, AudioItem item, DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    static void access$5100(Audio589952 activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoExtra, activity.infoDescription);
    }

    static void access$5300(Audio589952 activity) {
        activity.finishTrackInfoLookup();
    }

    static void access$5500(Audio589952 activity) {
        activity.refreshControls();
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
        return Audio589952_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.basePath = name;
        Audio589952_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589952$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589952$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589952$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589952$19(this);
    }
}
