/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the given
 * activity.
 */
package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AndromoActivity audioActivity;

    TrackInfoErrorRunnable(AndromoActivity audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		    .show();
    }
}
