/*
 * Stand-in for the uni-app host's view helpers.
 */
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;

public class UniViewUtils {
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
