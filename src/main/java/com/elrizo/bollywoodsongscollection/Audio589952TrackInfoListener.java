/*
 * Merges a lookup result with the item's own title and description, pushes them to the screen
 * through updateTrackInfo, and marks the info as shown.
 */
package com.elrizo.bollywoodsongscollection;

// Shows the track info dialog once the track info has arrived.
final class Audio589952TrackInfoListener
    implements TrackInfoListener {
    Audio589952TrackInfoListener(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        audio.finishTrackInfoLookup();
        audio.infoTitle = item.title;
        // A null result leaves artist, album and genre as blank strings, so the dialog still opens
        // with the item's title and description.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Extra is always blank because the lookup result supplies nothing for it here.
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.refreshControls();
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final Audio589952 audio;
    final AudioItem item;
}
