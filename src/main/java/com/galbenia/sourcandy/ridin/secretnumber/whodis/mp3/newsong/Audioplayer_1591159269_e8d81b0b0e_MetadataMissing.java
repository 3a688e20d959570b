/*
 * Fills dialog 2 from the item alone when the track's file yields no readable metadata.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591159269_e8d81b0b0e_MetadataMissing implements Runnable {
    final AudioItem item;
    final Audioplayer_1591159269_e8d81b0b0e owner;

    Audioplayer_1591159269_e8d81b0b0e_MetadataMissing(Audioplayer_1591159269_e8d81b0b0e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback when no metadata is available. Dialog 2 shows only the item's title and location,
     * with the other fields blank.
     */
    @Override
    public final void run() {
        // The progress dialog is removed first and the loader reference is dropped, as in the
        // metadata path.
        owner.removeDialog(3);
        Audioplayer_1591159269_e8d81b0b0e.stopTrackInfoLoading(owner);
        // Title and location still come from the playlist item, so dialog 2 is never empty.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        // trackInfo is rebuilt before showDialog(2), so onPrepareDialog sets the fresh text even
        // when the dialog already exists.
        Audioplayer_1591159269_e8d81b0b0e.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        Audioplayer_1591159269_e8d81b0b0e.refreshPlayerState(owner);
        owner.showDialog(2);
    }
}
