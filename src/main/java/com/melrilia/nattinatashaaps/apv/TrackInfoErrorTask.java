/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio607822 activity;

    TrackInfoErrorTask(Audio607822 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
