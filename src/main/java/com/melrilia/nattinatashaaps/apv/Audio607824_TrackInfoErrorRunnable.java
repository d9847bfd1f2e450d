/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * leaving the stored track fields untouched.
 */
package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class Audio607824_TrackInfoErrorRunnable implements Runnable {

	Audio607824_TrackInfoErrorRunnable(final Audio607824 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio607824 activity;
}
