package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
