package com.elrizo.bollywoodsongscollection;

final class Audio589979$17 implements TrackInfoListener {
	final Audio589979 owner;
	final AudioItem item;

	Audio589979$17(Audio589979 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio589979.access$5300(owner);
		owner.detailTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo != null) {
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailGenre = trackInfo.genre;
		} else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		owner.detailComment = "";
		owner.detailPath = item.url;
		Audio589979.access$5100(owner);
		// Set before showDialog(2) so that the dialog finds the details ready.
		owner.detailsReady = true;
		Audio589979.access$5500(owner);
		owner.showDialog(2);
	}
}
