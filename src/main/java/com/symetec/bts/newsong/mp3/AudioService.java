package com.symetec.bts.newsong.mp3;

/**
 * Holds the playlist the player works from; the playlist managers hand it over from their worker
 * threads, hence volatile.
 */
final class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
