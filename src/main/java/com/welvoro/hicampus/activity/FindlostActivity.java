/*
 * Builds a two-tab screen. Each tab hosts its own fragment, and its header is inflated from a
 * shared layout and filled with a label and an icon.
 */
package com.welvoro.hicampus.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoro.hicampus.R;

/**
 * 失物招领：招领和寻物两个标签
 */
public class FindlostActivity extends FragmentActivity {
	/**
	 * fragmentArray, mTextviewArray and mTabImgRes are read in parallel by index, so all three
	 * must keep the same length and order; index 0 is the first tab shown.
	 */
	private Class fragmentArray[] = {FoundFragment.class, LostFragment.class};
	private String mTextviewArray[] = {"招领", "寻物"};
	private int mTabImgRes[] = {R.drawable.tab_found, R.drawable.tab_lost};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findlost);

		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tab host must be set up with the fragment manager and the container id before any
		// addTab call, or it has nowhere to put the fragments.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < fragmentArray.length; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
			((TextView) view.findViewById(R.id.title)).setText(mTextviewArray[i]);
			((ImageView) view.findViewById(R.id.icon)).setBackgroundResource(mTabImgRes[i]);
			// The label text doubles as the tab tag, so two tabs given the same label would share
			// one tag.
			tabHost.addTab(tabHost.newTabSpec(mTextviewArray[i]).setIndicator(view), fragmentArray[i], null);
		}
	}
}
