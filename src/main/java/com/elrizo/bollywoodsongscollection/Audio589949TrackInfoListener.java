/*
 * Shows looked-up track info for one item in the screen's info dialog. Title and url always come
 * from the item; artist, album and details come from the lookup result.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589949TrackInfoListener implements TrackInfoListener {
    final Audio589949 activity;
    final AudioItem audioItem;

    Audio589949TrackInfoListener(Audio589949 audio589949, AudioItem audioItem) {
        this.activity = audio589949;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        this.activity.finishTrackInfoLookup();
        this.activity.trackTitle = this.audioItem.title;
        // A null result is handled like an empty one: the three looked-up fields become blank
        // strings, while title and url still come from the item, so the dialog still opens.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackDetails = trackInfo.details;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackDetails = "";
        }
        // The comment is blanked on both branches because TrackInfo supplies nothing for it here.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        // Unlike the fallback task, this path refreshes the controls after the fields are set
        // rather than before.
        this.activity.refreshControls();
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
