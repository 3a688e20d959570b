/*
 * Passes track-info load results back to its owner: a successful load goes, with the item this
 * callback was built for, to the owner's static onTrackLoaded.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

final class Audioplayer_1591159269_e8d81b0b0e_LoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1591159269_e8d81b0b0e owner;

    Audioplayer_1591159269_e8d81b0b0e_LoadCallback(Audioplayer_1591159269_e8d81b0b0e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1591159269_e8d81b0b0e.onTrackLoaded(owner, item, result);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 set statusMessage; any other error is dropped.
        if (cause == -3 || cause == -1)
            owner.statusMessage = message;
    }
}
