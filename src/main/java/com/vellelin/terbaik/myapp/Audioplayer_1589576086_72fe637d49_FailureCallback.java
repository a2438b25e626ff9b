/*
 * Runnable for a failed track-info request: when run it removes the player's dialog 3 and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.vellelin.terbaik.myapp;

import android.widget.Toast;

final class Audioplayer_1589576086_72fe637d49_FailureCallback implements Runnable {
    final Audioplayer_1589576086_72fe637d49 outer;

    Audioplayer_1589576086_72fe637d49_FailureCallback(Audioplayer_1589576086_72fe637d49 player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
