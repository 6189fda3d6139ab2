/*
 * Shows the info dialog using only the item: the title, and the url as the path, with the other
 * four fields blank.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589956ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio589956 outer;

    Audio589956ShowInfoRunnable(Audio589956 audio589956, AudioItem audioitem) {
        outer = audio589956;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        outer.finishTrackInfoLookup();
        // Controls refresh before the fields are filled here, but after them in the listener path.
        outer.refreshControls();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        // The path slot holds the item's url.
        outer.infoPath = item.url;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
