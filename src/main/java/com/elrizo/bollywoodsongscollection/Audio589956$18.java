package com.elrizo.bollywoodsongscollection;

/**
 * Fallback that opens the track info dialog with only the title and path, leaving the other fields
 * blank.
 */
final class Audio589956$18 implements Runnable {
    final AudioItem item;
    final Audio589956 outer;

    Audio589956$18(Audio589956 audio589956, AudioItem audioitem) {
        outer = audio589956;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 opens, so only one of them is shown at a time.
        outer.removeDialog(3);
        Audio589956.access$5300(outer);
        Audio589956.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.url;
        Audio589956.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
