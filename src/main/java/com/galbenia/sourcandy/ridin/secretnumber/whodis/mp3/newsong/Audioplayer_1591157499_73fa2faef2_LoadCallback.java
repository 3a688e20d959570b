/*
 * Passes the results of track-info loading for one audio item back to the activity. A successful
 * load goes to the activity's static onTrackLoaded along with that item. An error with result code
 * -3 or -1 records the failed filename on the activity, and other codes are ignored.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591157499_73fa2faef2_LoadCallback implements TrackInfoLoader.LoadCallback {
    final Audioplayer_1591157499_73fa2faef2 activity;
    private final AudioItem item;

    Audioplayer_1591157499_73fa2faef2_LoadCallback(Audioplayer_1591157499_73fa2faef2 outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        Audioplayer_1591157499_73fa2faef2.onTrackLoaded(activity, item, result);
    }

    @Override
    public final void onError(String filename, int resultCode) {
        // remember the file for result codes -3 and -1
        if (resultCode == -3 || resultCode == -1) {
            activity.failedFilename = filename;
        }
    }
}
