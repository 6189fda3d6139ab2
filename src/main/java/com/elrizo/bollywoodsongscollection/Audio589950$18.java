package com.elrizo.bollywoodsongscollection;

final class Audio589950$18 implements Runnable {

    final Audio589950 owner;
    final AudioItem item;

    Audio589950$18(Audio589950 mainView, AudioItem audioItem) {
        owner = mainView;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.updateControls();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.updateTrackInfoFields();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
