package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591158438_e9c7c717a4_MetadataMissing implements Runnable {
	final Audioplayer_1591158438_e9c7c717a4 this$0;
	final AudioItem val$a;

	Audioplayer_1591158438_e9c7c717a4_MetadataMissing(final Audioplayer_1591158438_e9c7c717a4 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1591158438_e9c7c717a4.access$5300(this$0);
		this$0.filePath = val$a.location;
		// No metadata is available on this path, so every text field is cleared.
		this$0.artist = "";
		this$0.album = "";
		this$0.composer = "";
		this$0.lyrics = "";
		this$0.coverPath = val$a.coverPath;
		Audioplayer_1591158438_e9c7c717a4.access$5100(this$0);
		// As in the metadata callback, access$5500 runs once the fields are filled and
		// metadataLoaded is set.
		this$0.metadataLoaded = true;
		Audioplayer_1591158438_e9c7c717a4.access$5500(this$0);
		this$0.showDialog(2);
	}
}
