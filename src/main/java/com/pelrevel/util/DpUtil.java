/*
 * Converts dp to pixels using the display density and rounds the result, so 40dp at density 2.0
 * gives 80px.
 */
package com.pelrevel.util;

import android.content.Context;

public class DpUtil {

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        return Math.round(dpValue * context.getResources().getDisplayMetrics().density);
    }
}
