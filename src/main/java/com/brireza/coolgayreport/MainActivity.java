/*
 * Takes text shared into the app, picks a link out of it, downloads that page on a worker thread
 * and shows the post's author, avatar and text above a list of report reasons. onCreate reads the
 * share intent and calls init() to bind the views before starting the download. dealHTML parses
 * the page and hands its results to the main thread by posting setText or setUI through handler,
 * sharing text, avatar_url and username_p with them. The reason labels, radio buttons and
 * free-text field all set checked, which the submit button requires, while the menu switches
 * between reporting the post and reporting the user.
 */
package com.brireza.coolgayreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    /**
     * RB[0..5] are the post reasons, with RB[5] paired with the free-text field ET6; RB[6] and
     * RB[7] are the user reasons shown only in user mode.
     */
    private RadioButton RB[];
    /**
     * TV[0..4] label RB[0..4] and TV[5..6] label RB[6..7]; TV_Listener checks the matching button.
     */
    private TextView TV[];
    private EditText ET6;
    private Button submit;
    /**
     * Always overwritten in onCreate before the download starts, because onCreate returns early
     * when no link can be taken from the shared text.
     */
    private String url = "http://10.15.173.122/py.html";
    private Toolbar mToolbar;
    private TextView pages;
    /**
     * Written by the download thread in dealHTML and read by setText on the main thread; posting
     * setText only after the write keeps the two in order.
     */
    private StringBuilder text;
    private Handler handler = null;
    private TextView username;
    private CircleImageView avatar;
    private String avatar_url;
    private String username_p;

    /**
     * Becomes true once any reason is picked or ET6 is touched and is never reset; the submit
     * button tests it.
     */
    Boolean checked = false;

    /**
     * Posted by dealHTML and run on the main thread; the text is capped at seven lines with an
     * ellipsis at the end.
     */
    Runnable setText = new Runnable() {

        @Override
        public void run() {
            Glide.with(MainActivity.this).load(avatar_url).into(avatar);
            username.setText(username_p);
            pages.setMaxLines(7);
            pages.setEllipsize(TextUtils.TruncateAt.END);
            pages.setText(Html.fromHtml(text+""));
        }
    };

    /**
     * Posted when the page is not a recognised post: swaps to the about layout and shows a toast.
     */
    Runnable setUI = new Runnable() {
        @Override
        public void run() {
            about();
            Toast.makeText(MainActivity.this, "该动态无法解析！", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * 0 while reporting the post, 1 while reporting the user; set only by ChangeUIStatus.
     */
    private int UIStatus=0;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        String msg = "";
        // Only a plain-text share is accepted; otherwise msg stays empty and the about layout is
        // shown, and the length check below then returns as well.
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            msg = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            Toast.makeText(this,"分享数据错误！", Toast.LENGTH_SHORT).show();
            about();
        }
        // The link is the third token from the end: for "a b LINK c d" sp has 5 entries and sp[2]
        // is LINK. With fewer than three tokens, including an empty msg that splits into one, the
        // tokens are logged and onCreate stops.
        String[] sp = msg.split(" ");
        if (sp.length < 3) {
            for (int i = 0; i < sp.length; i++) {
                Log.e("CoolGay","data"+i+": "+sp[i]);
            }
            about();
            return;
        } else
            url = sp[sp.length - 3];
        Log.d("html", "url:\n" + url);
        // init() creates handler on the main thread, so runnables posted from the download thread
        // run there; it must run before the thread starts.
        init();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回退事件
                finish();
            }
        });
        // Jsoup's get() blocks on the network, and Android rejects network calls on the main
        // thread. An IOException or a malformed link is only logged, so the screen keeps its empty
        // placeholders.
        new Thread() {
            public void run() {
                try {
                    Document doc = Jsoup.connect(url).get();
                    MainActivity.this.dealHTML(doc);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked)
                BToast.showToast(MainActivity.this, Toast.LENGTH_SHORT);
                else
                    Toast.makeText(MainActivity.this, "请选择举报原因", Toast.LENGTH_SHORT).show();
            }
        });
        for (int i = 0; i < 7; i++) {
            TV[i].setOnClickListener(new TV_Listener());
            RB[i].setOnClickListener(new RB_Listener());
        }
        // Touching ET6 enables and checks RB[5]; returning false still lets the EditText handle
        // the touch, so it takes focus as usual.
        ET6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                checked = true;
                ET6.setCursorVisible(true);
                RB[5].setEnabled(true);
                RB[5].setChecked(true);
                return false;
            }
        });
    }

    private void about() {
        setContentView(R.layout.activity_about);
    }

    /**
     * Runs when any reason other than RB[5] is picked: hides ET6's cursor, disables RB[5] again
     * and closes the keyboard ET6 may have opened.
     */
    private void RB_Click() {
        ET6.setCursorVisible(false);
        RB[5].setEnabled(false);
        hide_keyboard_from(MainActivity.this, MainActivity.this.getWindow().getDecorView());
    }

    private class RB_Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MainActivity.this.checked = true;
            switch (v.getId()) {
                // RB[5] is enabled only while ET6 is in use, so clicking it must not call
                // RB_Click, which would disable it again.
                case R.id.RB5:
                    break;
                default:
                    MainActivity.this.RB_Click();
            }
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
     */
    private void hide_keyboard_from(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private class TV_Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MainActivity.this.checked = true;
            switch (v.getId()) {
                case R.id.TV1:
                    MainActivity.this.RB[0].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                case R.id.TV2:
                    MainActivity.this.RB[1].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                case R.id.TV3:
                    MainActivity.this.RB[2].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                case R.id.TV4:
                    MainActivity.this.RB[3].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                case R.id.TV5:
                    MainActivity.this.RB[4].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                // For the user labels the indexes are offset by one: TV[5] checks RB[6] and TV[6]
                // checks RB[7].
                case R.id.userTV1:
                    MainActivity.this.RB[6].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
                case R.id.userTV2:
                    MainActivity.this.RB[7].setChecked(true);
                    MainActivity.this.RB_Click();
                    break;
            }
        }
    }

    private void init() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.report);
        mToolbar.setTitle(R.string.report);
        pages = findViewById(R.id.PageText);
        pages.setMovementMethod(ScrollingMovementMethod.getInstance());
        text = new StringBuilder();
        handler = new Handler();
        username = findViewById(R.id.username);
        avatar = findViewById(R.id.avatar);

        submit = findViewById(R.id.submit);

        RB = new RadioButton[8];
        RB[0] = findViewById(R.id.RB0);
        RB[1] = findViewById(R.id.RB1);
        RB[2] = findViewById(R.id.RB2);
        RB[3] = findViewById(R.id.RB3);
        RB[4] = findViewById(R.id.RB4);
        RB[5] = findViewById(R.id.RB5);
        // Stays disabled until ET6 is touched.
        RB[5].setEnabled(false);
        RB[6] = findViewById(R.id.uRB1);
        RB[7] = findViewById(R.id.uRB2);

        TV = new TextView[7];
        TV[0] = findViewById(R.id.TV1);
        TV[1] = findViewById(R.id.TV2);
        TV[2] = findViewById(R.id.TV3);
        TV[3] = findViewById(R.id.TV4);
        TV[4] = findViewById(R.id.TV5);
        ET6 = findViewById(R.id.ET6);
        ET6.setCursorVisible(false);
        TV[5] = findViewById(R.id.userTV1);
        TV[6] = findViewById(R.id.userTV2);
    }

    /**
     * Runs on the download thread and touches no views; it only fills avatar_url, username_p and
     * text and then posts setText, or posts setUI when the page title lacks the expected marker.
     */
    private void dealHTML(Document doc) {
        Elements em = doc.getElementsByTag("title");

        if (!em.get(0).text().contains("来自 ")) {
            handler.post(setUI);
            return;
        }
        Element element = doc.getElementById("feed-detail");
        // type is 1 if the detail block contains message-cover, else 2 if it contains
        // message-title, else 0; cover is tested first, so a block with both counts as 1.
        int type = 0;
        if (element.toString().contains("message-cover"))
            type = 1;
        else if (element.toString().contains("message-title"))
            type = 2;
        avatar_url = element.select("div.avatar-item").first().getElementsByTag("img").attr("src");
        username_p = element.select("div.username-item")
                .first()
                .getElementsByTag("p")
                .first()
                .text();
        // Types 1 and 2 read the same block and differ only in the log tag.
        if (type == 0) {
            element = element.select("div.feed-message").first();
            Log.e("HTML", "动态");
        }
        else if (type == 1) {
            element = element.select("div.feed-article-message").first();
            Log.e("HTML", "图文");
        }
        else {
            element = element.select("div.feed-article-message").first();
            Log.e("HTML","问答");
        }
        // Turns the first paragraph into simple HTML for Html.fromHtml: links become blue font
        // spans and images their alt text in brackets, so <img src="x" alt="smile"> becomes
        // [smile">, then [smile]. The anchor and image rules must run before the final "> rule,
        // which would otherwise cut their patterns apart.
        String p = element.getElementsByTag("p").first().toString()
                .replaceAll("<p.*?;\">|</p>", " ")
                .replaceAll("<br>", " ")
                .replaceAll("<a.*?0\">", "<font color='#0000ee'>")
                .replaceAll("</a>", "</font>")
                .replaceAll("<img.*?alt=\"", "[")
                .replaceAll("\">", "]");
        // Clearing first keeps a repeated call from adding to the previous post's text.
        text.setLength(0);
        text.append(p);
        handler.post(setText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.aboutapp:
                startActivity(new Intent(this,about.class));
                break;
            case R.id.rp_user:
                // From post mode it shows the user rows and renames the item to switch back, and
                // the other way from user mode.
                if (UIStatus == 0) {
                    ChangeUIStatus(View.VISIBLE);
                    item.setTitle("举报动态");
                }
                else {
                    ChangeUIStatus(View.GONE);
                    item.setTitle("举报用户");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * status is the user-report rows' visibility, View.VISIBLE or View.GONE. The post
     * text and line_Text always get the opposite.
     */
    private void ChangeUIStatus(int status) {
        // UIStatus tracks status so the next menu click flips the other way.
        if (status == View.VISIBLE)
            UIStatus = 1;
        else
            UIStatus = 0;
        int visibility = View.VISIBLE;
        if (status == View.VISIBLE)
            visibility = View.GONE;
        RB[6].setVisibility(status);
        RB[7].setVisibility(status);
        TV[5].setVisibility(status);
        TV[6].setVisibility(status);
        findViewById(R.id.line_Text).setVisibility(visibility);
        pages.setVisibility(visibility);
        findViewById(R.id.sdLine1).setVisibility(status);
        findViewById(R.id.sdLine2).setVisibility(status);
    }
}
