package com.elrizo.bollywoodsongscollection;

import android.content.Intent;

/**
 * The screen of album 589956: the fields and methods its listeners use, and its playlist manager.
 */
public class Audio589956 extends AudioActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    static void access$3300(Audio589956 activity, AudioItem item, DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    static void access$5100(Audio589956 activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void access$5300(Audio589956 activity) {
        activity.finishTrackInfoLookup();
    }

    static void access$5500(Audio589956 activity) {
        activity.refreshControls();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio589956_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audio589956_PlaylistManager.getPreferencesName();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio589956_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setNewPlaylist(Playlist playlist, String name) {
        playlist.type = name;
        Audio589956_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getDownloadErrorMessage() {
        return errorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio589956$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio589956$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio589956$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio589956$19(this);
    }
}
