package com.symetec.bts.newsong.mp3;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that layout code needs, read from the context's current configuration and metrics.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    // The width in portrait, in pixels: the width that a default span count is chosen for, which
    // ColumnGridLayoutManager keeps its columns close to in landscape.
    static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
