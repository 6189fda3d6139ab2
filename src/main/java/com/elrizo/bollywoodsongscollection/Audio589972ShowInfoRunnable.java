/*
 * Fallback used when no network is available: it closes the progress dialog, ends the lookup and
 * shows the dialog built from only the item's title and url.
 */
package com.elrizo.bollywoodsongscollection;

/**
 * Shows the track info dialog with only the item's title and url filled in.
 */
final class Audio589972ShowInfoRunnable implements Runnable {

  @Override
  public final void run() {
    outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    outer.finishTrackInfoLookup();
    outer.refreshControls();

    // Resetting every other field to empty keeps values from an earlier lookup out of this dialog.
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoUrl = item.url;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }

  final Audio589972 outer;
  final AudioItem item;

  Audio589972ShowInfoRunnable(final Audio589972 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
}
