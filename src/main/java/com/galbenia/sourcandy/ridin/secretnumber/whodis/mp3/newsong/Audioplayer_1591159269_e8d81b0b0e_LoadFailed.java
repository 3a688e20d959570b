/*
 * Runs when the track's load result is not a success: it drops the loading dialog and tells the
 * user the track info can't be had.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.widget.Toast;

final class Audioplayer_1591159269_e8d81b0b0e_LoadFailed implements Runnable {
    final Audioplayer_1591159269_e8d81b0b0e owner;

    Audioplayer_1591159269_e8d81b0b0e_LoadFailed(Audioplayer_1591159269_e8d81b0b0e owner) {
        this.owner = owner;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so the next showDialog(3) builds a fresh one.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
