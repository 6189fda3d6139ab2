package com.elrizo.bollywoodsongscollection;

/**
 * What the track-info server knows about one track.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    /**
     * Held as text; no numeric range or format is checked here.
     */
    String year;
    String summary;
    String details;
}
