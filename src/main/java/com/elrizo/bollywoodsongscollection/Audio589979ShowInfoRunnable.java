/*
 * Offline fallback for album 589979: it closes the progress dialog, ends the lookup and shows the
 * dialog with only the item's title and url.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589979ShowInfoRunnable implements Runnable {
	final Audio589979 owner;
	final AudioItem item;

	Audio589979ShowInfoRunnable(Audio589979 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		owner.finishTrackInfoLookup();
		// The redraw comes before the fields are set, unlike the listener, which sets them first.
		owner.refreshControls();
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailPath = item.url;
		owner.updateTrackInfo();
		owner.detailsReady = true;
		owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
