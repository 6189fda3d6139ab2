package com.elrizo.bollywoodsongscollection;

/**
 * One track of a playlist.
 */
final class AudioItem {
	String title;
	String url;
	String description;
	String type;
}
