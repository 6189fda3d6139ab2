/*
 * Shows the track info dialog for one item using only what the item holds, with no looked-up data.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589949ShowInfoRunnable implements Runnable {
    final Audio589949 activity;
    final AudioItem audioItem;

    Audio589949ShowInfoRunnable(Audio589949 audio589949, AudioItem audioItem) {
        this.activity = audio589949;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // The waiting dialog is removed and the lookup ended first, so that dialog is gone before
        // the info dialog opens at the end.
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        this.activity.finishTrackInfoLookup();
        this.activity.refreshControls();
        this.activity.trackTitle = this.audioItem.title;
        // Blank strings are written instead of leaving older values, so artist, album, details and
        // comment from a previously shown track cannot carry over.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackDetails = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        // Runs after all six fields are set, because it reads them all at once.
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
