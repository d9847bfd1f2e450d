package com.melrilia.nattinatashaaps.apv;

import android.widget.Toast;

final class Audio607824$19 implements Runnable {

	Audio607824$19(final Audio607824 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Audio607824 this$0;
}
