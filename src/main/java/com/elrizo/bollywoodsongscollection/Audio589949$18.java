package com.elrizo.bollywoodsongscollection;

/**
 * Fallback that shows the info dialog with only title and URL when no details can be fetched.
 */
final class Audio589949$18 implements Runnable {
    final Audio589949 activity;
    final AudioItem audioItem;

    Audio589949$18(Audio589949 audio589949, AudioItem audioItem) {
        this.activity = audio589949;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the info listener, so the dialog looks the same whether or not details
        // arrived.
        this.activity.removeDialog(3);
        Audio589949.access$5300(this.activity);
        Audio589949.access$5500(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackDetails = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        Audio589949.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
