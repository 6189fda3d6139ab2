package com.elrizo.bollywoodsongscollection;

/**
 * Shows the track info dialog once details arrive, using blank fields when no info was found.
 */
final class Audio589949$17 implements TrackInfoListener {
    final Audio589949 activity;
    final AudioItem audioItem;

    Audio589949$17(Audio589949 audio589949, AudioItem audioItem) {
        this.activity = audio589949;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first so it never stays under the info dialog.
        this.activity.removeDialog(3);
        Audio589949.access$5300(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackDetails = trackInfo.details;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackDetails = "";
        }
        // The comment is always cleared because TrackInfo supplies none.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        Audio589949.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audio589949.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
