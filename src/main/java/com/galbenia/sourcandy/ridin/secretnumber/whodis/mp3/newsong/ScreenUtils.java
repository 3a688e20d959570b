package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Context;

/**
 * Screen facts that the layouts adapt to.
 */
final class ScreenUtils {

    /**
     * The width a list prefers, in dp, shared by its columns.
     */
    private static final int PREFERRED_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    /**
     * A tablet is a screen at least 600dp wide in its shortest direction.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width a list prefers, in pixels.
     */
    static int getPreferredWidth(Context context) {
        return (int) (PREFERRED_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
