/*
 * Loads one news item by the id in the "newid" extra and shows its title, time and HTML body, with
 * a progress dialog while the request runs. The request goes through the shared Volley queue from
 * AppUtils, and its listener callbacks either fill the three text views or show a toast.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {

	private TextView mTitle;
	private TextView mTime;
	private TextView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		mTitle = (TextView) findViewById(R.id.title);
		mTime = (TextView) findViewById(R.id.time);
		mContent = (TextView) findViewById(R.id.content);
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		obtainNewsFromServer(getIntent().getStringExtra("newid"));
	}

	private void obtainNewsFromServer(String newId) {
		// The dialog is cancelable, and both the success and the error listener dismiss it, so it
		// closes whichever way the request ends.
		AppUtils.showProgressDialog(this, true);
		String url = "http://203.0.113.36/hicampus/news/detail?newid=" + newId;
		CustomJsonRequest request = new CustomJsonRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						AppUtils.dismissProgressDialog();
						try {
							String result = response.getString("result");
							// Any value of "result" other than "ok" is treated as a failure, and
							// the server's "errmsg" is shown instead of the article.
							if ("ok".equals(result)) {
								mTitle.setText(response.getString("title"));
								mTime.setText(response.getString("time"));
								// The content field is parsed as HTML, so tags in it become styled
								// text rather than literal markup.
								mContent.setText(Html.fromHtml(response.getString("content")));
							} else {
								showToast(response.getString("errmsg"));
							}
						} catch (JSONException e) {
							// A missing or mistyped field ends here with the generic failure
							// toast, including an error reply that lacks "errmsg".
							showToast("获取新闻失败");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils.dismissProgressDialog();
						showToast("获取新闻失败");
					}
				});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
