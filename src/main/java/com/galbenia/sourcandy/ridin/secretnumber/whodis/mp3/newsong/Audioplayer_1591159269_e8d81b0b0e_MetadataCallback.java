/*
 * Fills the owner's track-info fields when metadata arrives and then shows dialog 2. It first
 * removes dialog 3 and stops track-info loading, then takes title and location from the item. It
 * marks the info ready before refreshing the player state.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591159269_e8d81b0b0e_MetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audioplayer_1591159269_e8d81b0b0e owner;

    Audioplayer_1591159269_e8d81b0b0e_MetadataCallback(Audioplayer_1591159269_e8d81b0b0e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audioplayer_1591159269_e8d81b0b0e.stopTrackInfoLoading(owner);
        owner.infoTitle = item.title;
        // Null metadata sets artist, album and genre to empty strings, so values from an earlier
        // track are overwritten.
        if (metadata != null) {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1591159269_e8d81b0b0e.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        Audioplayer_1591159269_e8d81b0b0e.refreshPlayerState(owner);
        owner.showDialog(2);
    }
}
