/*
 * A Runnable that, when run, removes the activity's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.widget.Toast;

final class Audioplayer_1591158438_e9c7c717a4_LoadFailed implements Runnable {
	final Audioplayer_1591158438_e9c7c717a4 activity;

	Audioplayer_1591158438_e9c7c717a4_LoadFailed(final Audioplayer_1591158438_e9c7c717a4 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
