/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast when track info cannot be
 * obtained.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.widget.Toast;

final class Audioplayer_1591157499_73fa2faef2_LoadFailed implements Runnable {
    final Audioplayer_1591157499_73fa2faef2 activity;

    Audioplayer_1591157499_73fa2faef2_LoadFailed(Audioplayer_1591157499_73fa2faef2 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
