/*
 * For a track without metadata, it removes dialog 3 and stops the track info loading. It takes the
 * title and path from the item and blanks artist, album, genre and comment. It then rebuilds
 * trackInfo, marks it showing, refreshes the player state and shows dialog 2.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591157499_73fa2faef2_MetadataMissing implements Runnable {
    final Audioplayer_1591157499_73fa2faef2 activity;
    private final AudioItem item;

    Audioplayer_1591157499_73fa2faef2_MetadataMissing(Audioplayer_1591157499_73fa2faef2 outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591157499_73fa2faef2.stopTrackInfoLoading(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.location;
        Audioplayer_1591157499_73fa2faef2.updateTrackInfo(activity);
        // As in the metadata callback, refreshPlayerState runs once the fields are set.
        activity.trackInfoShowing = true;
        Audioplayer_1591157499_73fa2faef2.refreshPlayerState(activity);
        activity.showDialog(2);
    }
}
