/*
 * A PlayerActivity bound to Audioplayer_1591157499_73fa2faef2_PlaylistManager for its load intent,
 * action prefix and current playlist. It also supplies its own callback objects for track loading
 * and metadata. Those callbacks fill the track fields here, then call the static helpers, which
 * reach the activity's package-level methods.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Intent;

/**
 * The player screen of this version, with the playlist of Audioplayer_1591157499_73fa2faef2_PlaylistManager.
 */
public class Audioplayer_1591157499_73fa2faef2 extends PlayerActivity {

    /**
     * Set by the load callback only for error codes -3 and -1.
     */
    String failedFilename;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * The metadata callback and MetadataMissing set this before refreshPlayerState.
     */
    boolean trackInfoShowing;

    static void onTrackLoaded(Audioplayer_1591157499_73fa2faef2 activity, AudioItem item, LoadResult result) {
        activity.trackLoaded(item, result);
    }

    static void stopTrackInfoLoading(Audioplayer_1591157499_73fa2faef2 activity) {
        activity.stopTrackInfoLoading();
    }

    static void updateTrackInfo(Audioplayer_1591157499_73fa2faef2 activity) {
        // Order passed to lines: title, artist, album, genre, comment, path.
        activity.trackInfo = lines(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    static void refreshPlayerState(Audioplayer_1591157499_73fa2faef2 activity) {
        activity.refreshPlayerState();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591157499_73fa2faef2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1591157499_73fa2faef2_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591157499_73fa2faef2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591157499_73fa2faef2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1591157499_73fa2faef2_LoadCallback(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1591157499_73fa2faef2_MetadataCallback(this, item);
    }

    @Override
    Runnable metadataMissing(AudioItem item) {
        return new Audioplayer_1591157499_73fa2faef2_MetadataMissing(this, item);
    }

    @Override
    Runnable loadFailed() {
        return new Audioplayer_1591157499_73fa2faef2_LoadFailed(this);
    }
}
