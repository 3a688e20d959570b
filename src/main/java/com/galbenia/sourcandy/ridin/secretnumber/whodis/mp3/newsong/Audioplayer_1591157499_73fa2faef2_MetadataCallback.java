/*
 * Fills the activity's track-info fields from the metadata loaded for one audio item, then shows
 * dialog 2. It first removes dialog 3 and stops track-info loading, takes the title and path from
 * the item, and takes artist, album and genre from the metadata, using empty strings when the
 * metadata is null. The comment is always cleared. The fields are set before updateTrackInfo and
 * refreshPlayerState run, so both see the new values.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591157499_73fa2faef2_MetadataCallback implements MetadataCallback {
    final Audioplayer_1591157499_73fa2faef2 activity;
    private final AudioItem item;

    Audioplayer_1591157499_73fa2faef2_MetadataCallback(Audioplayer_1591157499_73fa2faef2 outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        activity.removeDialog(3);
        Audioplayer_1591157499_73fa2faef2.stopTrackInfoLoading(activity);
        activity.trackTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackGenre = metadata.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.location;
        Audioplayer_1591157499_73fa2faef2.updateTrackInfo(activity);
        activity.trackInfoShowing = true;
        Audioplayer_1591157499_73fa2faef2.refreshPlayerState(activity);
        activity.showDialog(2);
    }
}
