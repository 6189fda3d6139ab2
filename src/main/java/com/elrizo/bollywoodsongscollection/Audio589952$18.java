package com.elrizo.bollywoodsongscollection;

/**
 * Shows the same info dialog, but with only the item's title and description.
 */
final class Audio589952$18
    implements Runnable {
    Audio589952$18(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio589952.access$5300(audio);
        Audio589952.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio589952.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    final Audio589952 audio;
    final AudioItem item;
}
