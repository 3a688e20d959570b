/*
 * A PlayerActivity bound to Audioplayer_1591158438_e9c7c717a4_PlaylistManager for its load intent,
 * action prefix and loaded playlist. It also supplies its own callback objects for track loading
 * and metadata. Those callbacks fill the fields below, then call the static helpers, which reach
 * the activity's package-level methods.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Intent;

/**
 * The player screen of this version, with the playlist of Audioplayer_1591158438_e9c7c717a4_PlaylistManager.
 */
public class Audioplayer_1591158438_e9c7c717a4 extends PlayerActivity {

    /**
     * Set by the load callback only for causes -3 and -1.
     */
    String errorMessage;
    String filePath;
    String artist;
    String album;
    String composer;
    String lyrics;
    /**
     * Copied from AudioItem.coverPath, which the playlist data leaves empty.
     */
    String coverPath;
    /**
     * Set true by the metadata callback and MetadataMissing before refreshPlayerState.
     */
    boolean metadataLoaded;

    static void onTrackLoaded(Audioplayer_1591158438_e9c7c717a4 activity, AudioItem item, LoadResult result) {
        activity.trackLoaded(item, result);
    }

    static void stopTrackInfoLoading(Audioplayer_1591158438_e9c7c717a4 activity) {
        activity.stopTrackInfoLoading();
    }

    static void updateTrackInfo(Audioplayer_1591158438_e9c7c717a4 activity) {
        // Order passed to lines: path, artist, album, composer, lyrics, cover path.
        activity.trackInfo = lines(activity.filePath, activity.artist, activity.album,
                activity.composer, activity.lyrics, activity.coverPath);
    }

    static void refreshPlayerState(Audioplayer_1591158438_e9c7c717a4 activity) {
        activity.refreshPlayerState();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591158438_e9c7c717a4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1591158438_e9c7c717a4_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591158438_e9c7c717a4_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591158438_e9c7c717a4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1591158438_e9c7c717a4_LoadCallback(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1591158438_e9c7c717a4_MetadataCallback(this, item);
    }

    @Override
    Runnable metadataMissing(AudioItem item) {
        return new Audioplayer_1591158438_e9c7c717a4_MetadataMissing(this, item);
    }

    @Override
    Runnable loadFailed() {
        return new Audioplayer_1591158438_e9c7c717a4_LoadFailed(this);
    }
}
