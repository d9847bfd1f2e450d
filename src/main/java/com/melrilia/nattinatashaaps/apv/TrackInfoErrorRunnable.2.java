package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio607825 owner;
    
    TrackInfoErrorRunnable(final Audio607825 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay up after
        // the failure.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
