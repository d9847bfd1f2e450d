/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched;
 * no stored track fields change.
 */
package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class Audio607823_TrackInfoErrorRunnable implements Runnable {
	final Audio607823 activity;

	Audio607823_TrackInfoErrorRunnable(final Audio607823 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
