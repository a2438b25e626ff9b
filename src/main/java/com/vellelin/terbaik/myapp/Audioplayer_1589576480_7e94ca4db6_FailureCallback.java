/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.vellelin.terbaik.myapp;

import android.widget.Toast;

final class Audioplayer_1589576480_7e94ca4db6_FailureCallback implements Runnable {
	final Audioplayer_1589576480_7e94ca4db6 owner;
	
	Audioplayer_1589576480_7e94ca4db6_FailureCallback(Audioplayer_1589576480_7e94ca4db6 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
