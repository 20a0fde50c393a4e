/*
 * Hosts a JavaScript-bridge web view whose address is fetched from the server for a given content
 * type. onCreate sets up the views and then reads the contentType extra: a missing value closes
 * the activity, otherwise a GET request asks the server for a path. On an "ok" result, that path
 * plus the content type is loaded after cookies are synced. Loading progress drives a progress
 * bar, page titles fill the header, and navigating to a URL ending in "/login" opens the login
 * screen and closes this one. Both the on-screen and hardware back buttons step back through page
 * history before closing.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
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

public class InteractiveWebViewActivity extends Activity implements View.OnClickListener {

    private Button mBackButton;
    private TextView mTitleTextView;
    private BridgeWebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_webview);

        initComponents();
    }

    private void initComponents() {
        // 后退按钮
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_text);

        // 网页视窗区域
        mWebView = (BridgeWebView) findViewById(R.id.bridge_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activity和Webview根据加载程度决定进度条的进度大小，当加载到100%的时候 进度条自动消失。
                mProgressBar.setVisibility(View.VISIBLE);
                // mProgressBar is assigned later in initComponents, but progress only arrives
                // after loadUrl, which waits for the server response.
                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Null titles are skipped so the header keeps its previous text.
                if (title != null) {
                    onPageTitleChanged(title);
                }
            }
        });
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean wasHandled = false;
                // A link ending in /login starts the login screen and finishes this activity;
                // returning true stops the web view from loading that URL itself.
                if (url != null && url.endsWith("/login")) {
                    Intent intent = new Intent(InteractiveWebViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();

                    wasHandled = true;
                }
                else {
                    // Every other URL keeps the bridge client's own handling.
                    wasHandled = super.shouldOverrideUrlLoading(view, url);
                }
                return wasHandled;
            }
        });

        // 进度条
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mProgressBar.setVisibility(View.GONE);

        // -1 marks a missing extra; createIntent is the way to supply it.
        int contentType = getIntent().getIntExtra("contentType", -1);
        // A negative value closes the screen without sending any request.
        if (contentType < 0) finish();
        else obtainURLFromServer(contentType);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            tryToGoBackOrExit();
        }
    }

    private void obtainURLFromServer(final int contentType) {
        String url = "http://203.0.113.10/hicampus/content/geturl";
        CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");

                            // Any other result leaves the web view empty and shows no message.
                            if("ok".equals(result)){
                                // Joins the server's url value and the content type directly. A
                                // url of "page/" with contentType 3 ends the address in
                                // "hicampus/page/3".
                                String targetUrl = "http://203.0.113.10/hicampus/" + response.getString("url") + contentType;
                                onUrlPrepared(targetUrl);
                            }
                        } catch (JSONException e) {
                            Log.e("", "Error: " + e.toString());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("", "Error: " + error.toString());
                    }
                });
        jsonRequest.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(jsonRequest);
    }

    private void onUrlPrepared(String url) {
        // Runs before loadUrl so whatever cookie state it sets up is in place for the page
        // request.
        CookieUtils.syncCookie(this);
        // 加载网页
        mWebView.loadUrl(url);
    }

    private void onPageTitleChanged(String webTitle) {
        // 设置标题
        mTitleTextView.setText(webTitle);
    }

    /**
     * Shared by the header button and the hardware back key so both behave the same way.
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

    /**
     * Builds the launch intent with the contentType extra that initComponents reads.
     */
    public static Intent createIntent(Context context, int contentType) {
        Intent intent = new Intent(context, InteractiveWebViewActivity.class);
        intent.putExtra("contentType", contentType);
        return intent;
    }
}
