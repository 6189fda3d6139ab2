package com.elrizo.bollywoodsongscollection;

/**
 * The outcome of one download: the track's url and the path it was saved to (null when the
 * download failed).
 */
final class DownloadResult {
    final String url;
    final String path;

    DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
