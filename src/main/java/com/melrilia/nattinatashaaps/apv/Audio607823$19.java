package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class Audio607823$19 implements Runnable {
	final Audio607823 this$0;

	Audio607823$19(final Audio607823 audioNew_constants) {
		this$0 = audioNew_constants;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
