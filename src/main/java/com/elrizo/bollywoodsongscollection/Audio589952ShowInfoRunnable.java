/*
 * Opens the info dialog for an item with no looked-up data: the title and description come from
 * the item, and artist, album, genre and extra are blank.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589952ShowInfoRunnable
    implements Runnable {
    Audio589952ShowInfoRunnable(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        audio.finishTrackInfoLookup();
        // Controls are refreshed before the fields are filled, the reverse of the listener path.
        audio.refreshControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        // The description slot takes the item's description, not its url as on some other album
        // screens.
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final Audio589952 audio;
    final AudioItem item;
}
