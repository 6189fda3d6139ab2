package com.elrizo.bollywoodsongscollection;

/**
 * Told on the main thread what a track-info lookup found: null when the server knows no such
 * track.
 */
interface TrackInfoListener {
    /**
     * Implementations must handle a null argument, which means the server has no such track.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
