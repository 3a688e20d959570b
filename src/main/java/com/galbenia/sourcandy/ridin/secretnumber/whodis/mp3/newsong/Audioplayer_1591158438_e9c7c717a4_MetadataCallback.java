package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_MetadataCallback implements MetadataCallback
{
	final Audioplayer_1591158438_e9c7c717a4 this$0;
	final AudioItem val$a;
	
	Audioplayer_1591158438_e9c7c717a4_MetadataCallback(final Audioplayer_1591158438_e9c7c717a4 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		this$0.removeDialog(3);
		Audioplayer_1591158438_e9c7c717a4.access$5300(this$0);
		this$0.filePath = val$a.location;
		if (metadata != null) {
			this$0.artist = metadata.artist;
			this$0.album = metadata.album;
			this$0.composer = metadata.composer;
		}
		else {
			// Clears the previous track's values when no metadata arrives, so they do not carry
			// over to this item.
			this$0.artist = "";
			this$0.album = "";
			this$0.composer = "";
		}
		this$0.lyrics = "";
		this$0.coverPath = val$a.coverPath;
		Audioplayer_1591158438_e9c7c717a4.access$5100(this$0);
		// Set before access$5500 and the dialog, so both see the metadata as loaded.
		this$0.metadataLoaded = true;
		Audioplayer_1591158438_e9c7c717a4.access$5500(this$0);
		this$0.showDialog(2);
	}
}
