/*
 * Shows a lookup's answer in album 589979's track-info dialog after closing the progress dialog
 * and ending the lookup. The title and url come from the item, and the artist, album and genre
 * from the answer or as empty strings.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589979TrackInfoListener implements TrackInfoListener {
	final Audio589979 owner;
	final AudioItem item;

	Audio589979TrackInfoListener(Audio589979 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		owner.finishTrackInfoLookup();
		owner.detailTitle = item.title;
		if (trackInfo != null) {
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailGenre = trackInfo.genre;
		} else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		// The comment is always cleared, since readTrackInfo gives no comment field.
		owner.detailComment = "";
		owner.detailPath = item.url;
		owner.updateTrackInfo();
		// Set before showDialog(AudioActivity.DIALOG_TRACK_INFO) so that the dialog finds the details ready.
		owner.detailsReady = true;
		owner.refreshControls();
		owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
