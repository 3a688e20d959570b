/*
 * Made for one AudioItem, this callback passes a finished load and that item to the activity's
 * trackLoaded through onTrackLoaded.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_LoadCallback implements TrackInfoLoader.LoadCallback
{
	final Audioplayer_1591158438_e9c7c717a4 activity;
	final AudioItem item;
	
	Audioplayer_1591158438_e9c7c717a4_LoadCallback(final Audioplayer_1591158438_e9c7c717a4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1591158438_e9c7c717a4.onTrackLoaded(activity, item, result);
	}
	
	@Override
	public final void onError(final String message, final int cause) {
		// Only causes -3 and -1 keep the message. Every other error cause is dropped without any
		// effect.
		if (cause == -3 || cause == -1) {
			// A later -3 or -1 error overwrites the earlier message, and nothing here clears it.
			activity.errorMessage = message;
		}
	}
}
