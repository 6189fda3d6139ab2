package com.elrizo.bollywoodsongscollection;

// Shows the track info dialog once the track info has arrived.
final class Audio589952$17
    implements TrackInfoListener {
    Audio589952$17(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Clears the old dialog state before the info fields are filled.
        audio.removeDialog(3);
        Audio589952.access$5300(audio);
        audio.infoTitle = item.title;
        // A null result leaves artist, album and genre blank, and the dialog is still shown.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio589952.access$5100(audio);
        audio.trackInfoShown = true;
        Audio589952.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio589952 audio;
    final AudioItem item;
}
