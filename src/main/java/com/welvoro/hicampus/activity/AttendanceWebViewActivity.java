/*
 * Shows an attendance web page whose address is first fetched from the server, inside a JavaScript
 * bridge WebView. onCreate configures the WebView and its two clients, then requests a URL for
 * content type 50; when the reply is "ok", cookies are synced and the page is loaded. While pages
 * load, the chrome client drives the progress bar and the title bar and records the current URL,
 * which decides whether the personal button is shown and which screen it opens. Any navigation to
 * a login path is turned into a switch to the native login screen, and back steps through WebView
 * history before closing the activity.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.CookieUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceWebViewActivity extends Activity implements View.OnClickListener {
    private BridgeWebView mWebView;
    private ProgressBar mProgressBar;
    private Button mBackButton;
    private TextView mTitleTextView;
    private Button mPersonalButton;

    //标记当前加载的URL
    private String mCurrentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_webview);

        initComponents();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mPersonalButton = (Button) findViewById(R.id.personal_btn);
        mPersonalButton.setOnClickListener(this);

        mWebView = (BridgeWebView) findViewById(R.id.bridge_webview);
        // JavaScript must be on for the bridge pages to run, and LOAD_NO_CACHE makes every load go
        // to the network instead of reusing cached content.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every progress update and hidden again at 100, so
                // each new navigation shows it again from its first update.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The URL is re-read from the view on every title update, so the personal button
                // follows in-page navigation as well as the first load.
                onUrlChanged(view.getUrl());
                if (title != null) {
                    onPageTitleChanged(title);
                }
            }
        });

        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "/login" replaces this activity with the native login screen;
                // returning true stops the WebView from loading that page itself.
                if (url != null && url.contains("/login")) {
                    Intent intent = new Intent(AttendanceWebViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The chrome client above uses this field, but its callbacks fire only after loadUrl,
        // which runs from the network reply after initComponents has finished, so the field is set
        // by then.
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);

        int contentType = 50;
        obtainURLFromServer(contentType);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled here; the personal button's listener is replaced in
        // onUrlChanged once a matching page is seen.
        if (view == mBackButton) {
            tryToGoBackOrExit();
        }
    }

    private void obtainURLFromServer(final int contentType) {
        final String requestUrl = "http://203.0.113.10/hicampus/content/geturl";
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        String backUrl = response.getString("url");
                        // The content type is appended straight after the path returned by the
                        // server with no separator, so for type 50 the path must already end where
                        // the number belongs.
                        String url = "http://203.0.113.10/hicampus/" + backUrl + contentType;
                        onUrlPrepared(url);
                    }
                } catch (JSONException e) {
                    // A parse failure, or a result other than "ok", is only logged or ignored, so
                    // no page is loaded and the WebView stays empty.
                    Log.e("", "Error: " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("", "Error: " + error.toString());
            }
        });
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onUrlPrepared(String url) {
        // Cookie sync runs before loadUrl so that whatever it sets is already in place for the
        // first page request.
        CookieUtils.syncCookie(this);
        mWebView.loadUrl(url);
    }

    private void onPageTitleChanged(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Each matching page sets a new listener opening the interactive screen with type 51 (calendar
     * page) or 53 (leave page); other pages hide the button, and a null URL leaves it as it was.
     */
    private void onUrlChanged(String url) {
        mCurrentUrl = url;

        if (url != null) {
            if (url.contains("/attendanceCalendar.html")) {
                mPersonalButton.setVisibility(View.VISIBLE);
                mPersonalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = InteractiveWebViewActivity.createIntent(AttendanceWebViewActivity.this, 51);
                        startActivity(intent);
                    }
                });
            } else if (url.contains("/leaveApply.html")) {
                mPersonalButton.setVisibility(View.VISIBLE);
                mPersonalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = InteractiveWebViewActivity.createIntent(AttendanceWebViewActivity.this, 53);
                        startActivity(intent);
                    }
                });
            } else {
                mPersonalButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title bar's back button and the system back key share this path: step back in WebView
     * history first, and finish only when there is none.
     */
    private void tryToGoBackOrExit() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        tryToGoBackOrExit();
    }
}
