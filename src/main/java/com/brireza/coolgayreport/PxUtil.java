/*
 * Converts between dp and px using the display density; at density 2.0, 16 dp gives 32 px and
 * back.
 */
package com.brireza.coolgayreport;

import android.content.Context;

public class PxUtil {

    //將dp轉換成px
    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    //將px轉換成dp function
    public static float pxTodp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
