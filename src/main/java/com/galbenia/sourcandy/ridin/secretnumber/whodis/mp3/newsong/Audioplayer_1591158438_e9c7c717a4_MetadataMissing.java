/*
 * A Runnable for a track without metadata that runs the same sequence as the metadata callback but
 * leaves artist, album, composer and lyrics empty. The file path and cover path still come from
 * the audio item before updateTrackInfo runs.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_MetadataMissing implements Runnable {
	final Audioplayer_1591158438_e9c7c717a4 activity;
	final AudioItem item;

	Audioplayer_1591158438_e9c7c717a4_MetadataMissing(final Audioplayer_1591158438_e9c7c717a4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1591158438_e9c7c717a4.stopTrackInfoLoading(activity);
		activity.filePath = item.location;
		activity.artist = "";
		activity.album = "";
		activity.composer = "";
		activity.lyrics = "";
		activity.coverPath = item.coverPath;
		Audioplayer_1591158438_e9c7c717a4.updateTrackInfo(activity);
		// As in the metadata callback, refreshPlayerState runs once the fields are filled and
		// metadataLoaded is set.
		activity.metadataLoaded = true;
		Audioplayer_1591158438_e9c7c717a4.refreshPlayerState(activity);
		activity.showDialog(2);
	}
}
