/*
 * Robolectric tests of MainActivity, fed share intents whose link points at a local HTTP server
 * that serves files from stubs/feed. serveFeed starts that server once before all tests and
 * stopFeed stops it after them. open wraps a page link in the share text, and await polls while
 * running the main looper so that results posted from background loading reach the views. The
 * tests cover post pages parsed into name, avatar and highlighted text, and bad launches or
 * non-post pages falling back to the about screen with a toast. They also cover reason-button
 * exclusivity, submit validation, the toolbar menu items, the back arrow and dp/px conversion.
 */
package com.brireza.coolgayreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One server is shared by every test; its port is only known after binding, so links are built
     * from getAddress().getPort().
     */
    private static HttpServer server;

    /** Serves stubs/feed on a free port, with that port written into the pages' links. */
    @BeforeClass
    public static void serveFeed() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/feed relative to the working directory, so
            // "/feed.html" reads stubs/feed/feed.html.
            byte[] body = Files.readAllBytes(Paths.get("stubs/feed", exchange.getRequestURI().getPath()));
            if (exchange.getRequestURI().getPath().endsWith(".html")) {
                body = new String(body, "UTF-8").replaceAll("127\\.0\\.0\\.1:\\d+",
                        "127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8");
            }
            // The body is fully read first, so a fixed Content-Length is sent.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopFeed() {
        server.stop(0);
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static MainActivity open(String page) {
        String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
        return Robolectric.buildActivity(MainActivity.class, share("分享 的动态 " + link + " 来自 信息流"))
                .setup().get();
    }

    /**
     * Each round sleeps 100 ms and then idles the main looper so posted callbacks run. It stops
     * after 100 rounds (about 10 s) without failing, leaving the caller's asserts to report a
     * timeout. Package-private because Launcher reuses it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The about screen is recognised by the content root's first child being a TextView while no
     * submit button exists.
     */
    private static boolean showsAbout(Activity activity) {
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shown instanceof TextView && activity.findViewById(R.id.submit) == null;
    }

    @Test
    public void showsEachKindOfSharedPost() throws Exception {
        // Each row holds the page to serve, the expected username and the expected start of the
        // post text.
        String[][] posts = {{"feed.html", "小明", "今天天气不错"}, {"cover.html", "小刚", "封面文章正文"},
                {"question.html", "小丽", "这是一个问题"}};
        for (String[] post : posts) {
            MainActivity activity = open(post[0]);
            TextView username = activity.findViewById(R.id.username);
            TextView text = activity.findViewById(R.id.PageText);
            ImageView avatar = activity.findViewById(R.id.avatar);
            await(() -> text.length() > 0 && avatar.getDrawable() != null);
            assertEquals("举报", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            assertEquals(post[1], username.getText().toString());
            assertNotNull(avatar.getDrawable());
            Spanned shown = (Spanned) text.getText();
            // Every stub's text ends with the same mention and emoji. The text is trimmed because
            // the shown text carries surrounding whitespace.
            assertEquals(post[2] + " @小红 一起出去玩[微笑]", shown.toString().trim());
            // The first foreground span must be the opaque 0xff0000ee colour and cover exactly the
            // @mention.
            ForegroundColorSpan link = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
            assertEquals(0xff0000ee, link.getForegroundColor());
            assertEquals("@小红", shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
        }
    }

    @Test
    public void rejectsABadLaunch() throws Exception {
        Activity launched = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(showsAbout(launched));
        assertEquals("分享数据错误！", ShadowToast.getTextOfLatestToast());

        // Reset so the null check below proves this launch showed no toast: text without the post
        // markers falls back to about silently.
        ShadowToast.reset();
        assertTrue(showsAbout(Robolectric.buildActivity(MainActivity.class, share("分享 链接")).setup().get()));
        assertNull(ShadowToast.getTextOfLatestToast());

        // This text has the markers but no URL where the link belongs. Loading may run off the
        // main thread, so any uncaught exception during the 1 s wait is captured, and the default
        // handler is cleared afterwards.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Robolectric.buildActivity(MainActivity.class, share("分享 的动态 链接 来自 信息流")).setup();
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void rejectsAPageThatIsNoPost() throws Exception {
        MainActivity activity = open("nopost.html");
        // The page loads, but it is not recognised as a post, so the activity switches to the
        // about screen.
        await(() -> showsAbout(activity));
        assertTrue(showsAbout(activity));
        assertEquals("该动态无法解析！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picksOneReasonAtATime() {
        MainActivity activity = open("feed.html");
        RadioButton free = activity.findViewById(R.id.RB5);
        RadioButton second = activity.findViewById(R.id.RB1);
        RadioButton third = activity.findViewById(R.id.RB2);
        TextView field = activity.findViewById(R.id.ET6);
        // The free-text reason stays disabled until its field is touched.
        assertFalse(free.isEnabled());

        // Clicking a reason's label checks its radio button: TV3 maps to RB2.
        activity.findViewById(R.id.TV3).performClick();
        assertTrue(third.isChecked());

        // A touch-down on the field enables and checks RB5, shows the cursor and unchecks the
        // other reasons.
        field.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(free.isEnabled() && free.isChecked() && field.isCursorVisible());
        assertFalse(third.isChecked());

        // Picking any other reason disables and unchecks the free-text option and hides the cursor
        // again.
        second.performClick();
        assertFalse(free.isEnabled() || free.isChecked() || field.isCursorVisible());

        // The user-report options share exclusivity with the post reasons: checking uRB2 clears
        // RB1.
        activity.findViewById(R.id.userTV1).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.uRB1)).isChecked());
        activity.findViewById(R.id.userTV2).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.uRB2)).isChecked());
        assertFalse(second.isChecked());
    }

    @Test
    public void submitNeedsAReason() {
        MainActivity activity = open("feed.html");
        View submit = activity.findViewById(R.id.submit);
        // Submitting with nothing checked only warns; after a reason is picked the success toast
        // appears.
        submit.performClick();
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.TV1).performClick();
        submit.performClick();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuTogglesUserReport() {
        MainActivity activity = open("feed.html");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // rp_user toggles modes. The first call shows the user options and hides the post text and
        // its divider, and the item is retitled. The second call restores the post view.
        toolbar.getMenu().performIdentifierAction(R.id.rp_user, 0);
        for (int id : new int[]{R.id.uRB1, R.id.uRB2, R.id.userTV1, R.id.userTV2, R.id.sdLine1, R.id.sdLine2}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.PageText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.line_Text).getVisibility());
        assertEquals("举报动态", toolbar.getMenu().findItem(R.id.rp_user).getTitle());

        toolbar.getMenu().performIdentifierAction(R.id.rp_user, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.uRB1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PageText).getVisibility());
        assertEquals("举报用户", toolbar.getMenu().findItem(R.id.rp_user).getTitle());
    }

    @Test
    public void aboutItemOpensAbout() {
        MainActivity activity = open("feed.html");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.aboutapp, 0);
        // The shadow records started intents instead of launching them, so the about intent is
        // built by hand to check it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(about.class.getName(), started.getComponent().getClassName());
        assertTrue(showsAbout(Robolectric.buildActivity(about.class, started).setup().get()));
    }

    @Test
    public void arrowFinishes() {
        MainActivity activity = open("feed.html");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation arrow is found as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * xhdpi means a density of 2, so 16 dp gives 32 px and 32 px gives 16 dp.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void convertsByDensity() {
        assertEquals(32f, PxUtil.dpToPx(RuntimeEnvironment.getApplication(), 16), 0f);
        assertEquals(16f, PxUtil.pxTodp(RuntimeEnvironment.getApplication(), 32), 0f);
    }
}
