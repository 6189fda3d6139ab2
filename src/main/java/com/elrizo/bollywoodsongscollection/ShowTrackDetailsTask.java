/*
 * Runnable that ends a pending track-info lookup on the Audio589985 screen and opens the track
 * details dialog, using only the item's title and URL and clearing the other detail fields.
 */
package com.elrizo.bollywoodsongscollection;

final class ShowTrackDetailsTask implements Runnable {
    final Audio589985 audio;
    final AudioItem item;

    ShowTrackDetailsTask(Audio589985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        this.audio.finishTrackInfoLookup();
        this.audio.refreshControls();
        this.audio.detailTitle = this.item.title;
        this.audio.detailArtist = "";
        this.audio.detailAlbum = "";
        this.audio.detailGenre = "";
        this.audio.detailComment = "";
        // All detail fields are set before updateTrackInfo so it reads the new values, and the
        // dialog is shown only after that.
        this.audio.detailLocation = this.item.url;
        this.audio.updateTrackInfo();
        this.audio.showDetails = true;
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
