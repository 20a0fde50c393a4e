/*
 * Entry screen that registers for push messages, then either goes straight to MainActivity or, on
 * the first launch only, shows two swipeable introduction pages first. The first-start flag lives
 * in the preferences manager from AppUtils and is cleared only when the button on the second page
 * is tapped, so quitting during the introduction shows it again next time.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.util.AppUtils;

public class StartActivity extends Activity {
	private static final String PUSH_API_KEY = "hicampus";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Push registration runs on every launch, before the first-start check.
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, PUSH_API_KEY);
		if (!AppUtils.getSharedPreferencesManager().isFirstStart()) {
			startMainActivity();
			return;
		}

		// 首次启动显示两页介绍，第二页的按钮进入主页
		setContentView(R.layout.activity_start);
		// Both pages are inflated once and kept; the pager adapter below hands out these same
		// views rather than creating new ones.
		final View[] pages = {getLayoutInflater().inflate(R.layout.introduction_one, null),
				getLayoutInflater().inflate(R.layout.introduction_two, null)};
		pages[1].findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before leaving, so the introduction is not shown on later
				// launches.
				AppUtils.getSharedPreferencesManager().setFirstStart(false);
				startMainActivity();
			}
		});
		((ViewPager) findViewById(R.id.view_pager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is also the key object returned by instantiateItem, so an
				// identity comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Finishing right after the start means back from MainActivity does not return to this screen.
	 */
	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
