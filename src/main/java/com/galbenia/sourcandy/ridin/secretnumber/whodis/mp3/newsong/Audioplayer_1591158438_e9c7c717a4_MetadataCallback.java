/*
 * A callback that receives a track's metadata and fills the activity's track fields from it and
 * from the audio item. It removes dialog 3, stops track-info loading, fills the fields, updates
 * the track info, marks the metadata as loaded, refreshes the player state, and then shows dialog
 * 2.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_MetadataCallback implements MetadataCallback
{
	final Audioplayer_1591158438_e9c7c717a4 activity;
	final AudioItem item;
	
	Audioplayer_1591158438_e9c7c717a4_MetadataCallback(final Audioplayer_1591158438_e9c7c717a4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		activity.removeDialog(3);
		Audioplayer_1591158438_e9c7c717a4.stopTrackInfoLoading(activity);
		activity.filePath = item.location;
		// Null metadata is handled like missing metadata: artist, album and composer become empty
		// strings. Lyrics are cleared in both cases.
		if (metadata != null) {
			activity.artist = metadata.artist;
			activity.album = metadata.album;
			activity.composer = metadata.composer;
		}
		else {
			activity.artist = "";
			activity.album = "";
			activity.composer = "";
		}
		activity.lyrics = "";
		activity.coverPath = item.coverPath;
		Audioplayer_1591158438_e9c7c717a4.updateTrackInfo(activity);
		// Set before refreshPlayerState and the dialog, so both see the metadata as loaded.
		activity.metadataLoaded = true;
		Audioplayer_1591158438_e9c7c717a4.refreshPlayerState(activity);
		activity.showDialog(2);
	}
}
