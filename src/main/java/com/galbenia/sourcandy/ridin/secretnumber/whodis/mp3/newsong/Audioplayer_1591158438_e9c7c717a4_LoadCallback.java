package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_LoadCallback implements TrackInfoLoader.LoadCallback
{
	final Audioplayer_1591158438_e9c7c717a4 this$0;
	final AudioItem val$a;
	
	Audioplayer_1591158438_e9c7c717a4_LoadCallback(final Audioplayer_1591158438_e9c7c717a4 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1591158438_e9c7c717a4.access$3300(this$0, val$a, result);
	}
	
	@Override
	public final void onError(final String message, final int cause) {
		// Only causes -3 and -1 keep the message. Every other error cause is dropped without any
		// effect.
		if (cause == -3 || cause == -1) {
			this$0.errorMessage = message;
		}
	}
}
