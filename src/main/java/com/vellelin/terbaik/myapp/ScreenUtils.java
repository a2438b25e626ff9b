package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout choices.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True when the configuration's screen layout size is LARGE or more. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width held upright in pixels: the shorter side of the display. */
    static int getScreenWidth(Context context) {
        return Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
    }
}
