/*
 * Launches MainActivity under Robolectric the way a share from another app would, and prints what
 * the screen ends up showing. The share text comes from the "share" system property, or is empty
 * if it is unset. After setup it polls with MainActivityTest.await until the post has loaded or
 * the username view is gone. It then prints either the about layout or the title, username, avatar
 * size and post text. The latest toast is printed in both cases.
 */
package com.brireza.coolgayreport;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone does when a post is shared to it, and prints what the screen shows.
 * Not a test: mvn -q test -Dtest=Launcher -Dshare="share text"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws InterruptedException {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, System.getProperty("share", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        TextView username = activity.findViewById(R.id.username);
        ImageView avatar = activity.findViewById(R.id.avatar);
        // The wait ends when the main layout has been replaced (no username view) or the username
        // and avatar are both filled. After about 100 polls of 100 ms it gives up silently, and
        // whatever is on screen then is printed.
        MainActivityTest.await(() -> activity.findViewById(R.id.username) == null
                || username.length() > 0 && avatar.getDrawable() != null);
        // A missing username view is read as the about layout being shown.
        if (activity.findViewById(R.id.username) == null) {
            System.out.println("layout: activity_about");
        } else {
            Drawable image = avatar.getDrawable();
            System.out.println("layout: activity_main");
            System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            System.out.println("username: " + username.getText());
            // The avatar is printed as its intrinsic width x height, or "none" if it was still
            // unset when the wait timed out.
            System.out.println("avatar: " + (image == null ? "none"
                    : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
            System.out.println("post: " + ((TextView) activity.findViewById(R.id.PageText)).getText());
        }
        // If no toast was shown, getTextOfLatestToast returns null and "null" is printed.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
