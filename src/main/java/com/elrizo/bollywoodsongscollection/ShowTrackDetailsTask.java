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
        this.audio.removeDialog(3);
        Audio589985.access$5300(this.audio);
        Audio589985.access$5500(this.audio);
        // Same fields as TrackInfoCallback with no lookup result: only title and location come
        // from the item, the rest are cleared.
        this.audio.detailTitle = this.item.title;
        this.audio.detailArtist = "";
        this.audio.detailAlbum = "";
        this.audio.detailGenre = "";
        this.audio.detailComment = "";
        this.audio.detailLocation = this.item.url;
        Audio589985.access$5100(this.audio);
        this.audio.showDetails = true;
        this.audio.showDialog(2);
    }
}
