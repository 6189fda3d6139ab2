package com.elrizo.bollywoodsongscollection;

final class Audio589979$18 implements Runnable {
	final Audio589979 owner;
	final AudioItem item;

	Audio589979$18(Audio589979 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with only the title and path known. The other detail fields are cleared so that
		// no values from an earlier item remain.
		owner.removeDialog(3);
		Audio589979.access$5300(owner);
		Audio589979.access$5500(owner);
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailPath = item.url;
		Audio589979.access$5100(owner);
		owner.detailsReady = true;
		owner.showDialog(2);
	}
}
