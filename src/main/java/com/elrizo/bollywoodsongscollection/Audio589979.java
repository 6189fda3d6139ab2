package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589979: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589979 extends AudioActivity {
    String downloadErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailPath;
    boolean detailsReady;

    static void access$3300(Audio589979 activity, AudioItem item, DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    static void access$5100(Audio589979 activity) {
        activity.showTrackInfo(activity.detailTitle, activity.detailArtist, activity.detailAlbum,
                activity.detailGenre, activity.detailComment, activity.detailPath);
    }

    static void access$5300(Audio589979 activity) {
        activity.finishTrackInfoLookup();
    }

    static void access$5500(Audio589979 activity) {
        activity.refreshControls();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589979_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589979_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589979_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.title = name;
        Audio589979_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589979$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589979$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589979$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589979$19(this);
    }
}
