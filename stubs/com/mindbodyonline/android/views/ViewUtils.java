/*
 * Stand-in: the SDK's view helpers (outside SDK, not available).
 */
package com.mindbodyonline.android.views;

import android.content.Context;
import android.util.TypedValue;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
