/*
 * Opens the shared web view screen preset to the campus location page.
 */
package com.welvoro.hicampus.activity;

import android.os.Bundle;

import com.welvoro.hicampus.util.Consts;

public class LocationActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras go into this activity's own intent before super.onCreate, because
		// WebViewActivity.onCreate reads the title and content type from it; index 5 picks that
		// entry of Consts.FUNCTION_CAMPUS_NAME.
		getIntent().putExtra("title", Consts.FUNCTION_CAMPUS_NAME[5]);
		getIntent().putExtra("contentType", Consts.WebUrlContentType.LOCATION);
		super.onCreate(savedInstanceState);
	}
}
