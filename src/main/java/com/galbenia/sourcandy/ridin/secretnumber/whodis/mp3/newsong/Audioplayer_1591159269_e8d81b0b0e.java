/*
 * Shows the player screen and keeps the track info that dialog 2 displays. The callback and
 * runnable classes built by the overrides below write the info fields, and then call the static
 * bridges here to reach this activity's methods. updateTrackInfo joins those fields into
 * trackInfo. Playlist access goes through static calls on the playlist manager class, so the
 * current playlist is held there and not by the activity instance.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Intent;

/**
 * The player screen of this version, with the playlist of Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.
 */
public class Audioplayer_1591159269_e8d81b0b0e extends PlayerActivity {

    /**
     * Written by the load callback's onError, for the causes that callback keeps.
     */
    String statusMessage;
    /**
     * The info fields are filled by the metadata callback or the missing-metadata fallback, and
     * only then joined by updateTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set to true by both info paths just before dialog 2 is shown.
     */
    boolean trackInfoReady;

    static void onTrackLoaded(Audioplayer_1591159269_e8d81b0b0e owner, AudioItem item, LoadResult result) {
        owner.trackLoaded(item, result);
    }

    static void stopTrackInfoLoading(Audioplayer_1591159269_e8d81b0b0e owner) {
        owner.stopTrackInfoLoading();
    }

    static void updateTrackInfo(Audioplayer_1591159269_e8d81b0b0e owner) {
        // Fields are joined in a fixed order (title, artist, album, genre, comment, location), one
        // per line, and lines drops null or empty ones. For example, title "A", artist "",
        // location "/x.mp3" gives "A\n/x.mp3".
        owner.trackInfo = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum,
                owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    static void refreshPlayerState(Audioplayer_1591159269_e8d81b0b0e owner) {
        owner.refreshPlayerState();
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The load intent comes from the manager, so it names that manager's service and extras.
        return Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        // PlayerActivity builds every broadcast action it listens for from this prefix.
        return Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored in the manager's static state, not in this activity.
        Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.LoadCallback loadCallback(AudioItem item) {
        // Each picked track gets a new callback bound to this activity and that item.
        return new Audioplayer_1591159269_e8d81b0b0e_LoadCallback(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1591159269_e8d81b0b0e_MetadataCallback(this, item);
    }

    @Override
    Runnable metadataMissing(AudioItem item) {
        return new Audioplayer_1591159269_e8d81b0b0e_MetadataMissing(this, item);
    }

    @Override
    Runnable loadFailed() {
        return new Audioplayer_1591159269_e8d81b0b0e_LoadFailed(this);
    }
}
