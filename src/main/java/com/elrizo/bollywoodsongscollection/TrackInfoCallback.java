/*
 * Listener that takes looked-up track info, closes the waiting dialog, ends the lookup, copies
 * artist, album and genre into Audio589985's detail fields and then opens the track details
 * dialog.
 */
package com.elrizo.bollywoodsongscollection;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio589985 audio;
    final AudioItem item;

    TrackInfoCallback(Audio589985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        this.audio.finishTrackInfoLookup();
        this.audio.detailTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blanked so values
        // from an earlier lookup do not remain.
        if (info != null) {
            this.audio.detailArtist = info.artist;
            this.audio.detailAlbum = info.album;
            this.audio.detailGenre = info.genre;
        } else {
            this.audio.detailArtist = "";
            this.audio.detailAlbum = "";
            this.audio.detailGenre = "";
        }
        this.audio.detailComment = "";
        this.audio.detailLocation = this.item.url;
        this.audio.updateTrackInfo();
        this.audio.showDetails = true;
        this.audio.refreshControls();
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
