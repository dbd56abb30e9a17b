package com.brireza.coolgayreport;

import android.content.Context;
import android.widget.Toast;

/**
 * The toast shown once a report is sent.
 */
public class BToast {

    // duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
    public static void showToast(Context context, int duration) {
        Toast.makeText(context, "举报成功", duration).show();
    }
}
