package com.elrizo.bollywoodsongscollection;

/**
 * Keeps the playlist that the playlist managers last reported.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
