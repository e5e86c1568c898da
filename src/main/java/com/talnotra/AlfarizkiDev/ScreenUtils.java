/*
 * Reads screen facts from a context's resources: whether the layout size class is large or bigger,
 * and the display width in pixels.
 */
package com.talnotra.AlfarizkiDev;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True on large and extra-large screens. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, and the LARGE and XLARGE values compare at or above
        // LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
