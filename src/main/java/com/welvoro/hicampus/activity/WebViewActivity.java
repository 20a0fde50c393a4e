/*
 * Shows a web page inside the app under a title taken from the launch intent. The page address is
 * not fixed: onCreate asks the server for a URL path, then loads that path with the content type
 * number from the intent appended. createIntent writes the two extras that onCreate reads, and
 * subclasses such as LocationActivity put the same extras into their own intent before calling
 * onCreate.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.CookieUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		mWebView = (WebView) findViewById(R.id.content_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		mWebView.setWebViewClient(new WebViewClient());
		// A missing contentType extra falls back to 0.
		obtainURLFromServer(getIntent().getIntExtra("contentType", 0));
	}

	private void obtainURLFromServer(final int contentType) {
		String url = "http://203.0.113.10/hicampus/content/geturl";
		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// When the result is not "ok" or a field cannot be read, nothing is loaded and
					// no message is shown, so the page stays blank.
					if ("ok".equals(response.getString("result"))) {
						// CookieUtils.syncCookie runs only on the success path, just before
						// loadUrl.
						CookieUtils.syncCookie(WebViewActivity.this);
						// The content type is concatenated as decimal text directly after the
						// returned path; for example, contentType 3 adds the character 3 at the
						// end of the URL.
						mWebView.loadUrl("http://203.0.113.10/hicampus/" + response.getString("url") + contentType);
					}
				} catch (JSONException e) {
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only transport failures reach this toast; a reply that is not "ok" stays silent.
				Toast.makeText(WebViewActivity.this, "网页加载失败", Toast.LENGTH_SHORT).show();
			}
		});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * The keys "title" and "contentType" must match those read in onCreate.
	 */
	public static Intent createIntent(Context context, String title, int contentType) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("contentType", contentType);
		return intent;
	}
}
