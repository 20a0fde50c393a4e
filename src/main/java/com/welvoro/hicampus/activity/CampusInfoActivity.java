/*
 * Offers a menu of campus information pages. One click handler serves all nine buttons: it
 * identifies the clicked view by reference, closes the screen for the back button, and for each of
 * the other eight opens WebViewActivity with a title from string resources and a matching content
 * type. initComponents must run after setContentView, since it looks the buttons up in that
 * layout.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.util.Consts;

public class CampusInfoActivity extends Activity implements OnClickListener {
	private View mBackButton;
	private View mCampusSceneryButton;
	private View mBuildingInfoButton;
	private View mApartmentInfoButton;
	private View mSportsFacilitiesButton;
	private View mLiveEntertainmentButton;
	private View mSurroundingInfoButton;
	private View mIntoCampusButton;
	private View mQuestionButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campus_info);
		
		initComponents();
	}
	
	/**
	 * Looks up each button and registers this activity as its listener; onClick relies on these
	 * fields to tell which button was pressed, so a button added to the layout needs both a field
	 * here and a branch there.
	 */
	private void initComponents() {
		mBackButton = findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);
		
		mCampusSceneryButton = findViewById(R.id.campus_scenery_btn);
		mCampusSceneryButton.setOnClickListener(this);
		
		mBuildingInfoButton = findViewById(R.id.building_info_btn);
		mBuildingInfoButton.setOnClickListener(this);
		
		mApartmentInfoButton = findViewById(R.id.apartment_info_btn);
		mApartmentInfoButton.setOnClickListener(this);
		
		mSportsFacilitiesButton = findViewById(R.id.sports_facilities_btn);
		mSportsFacilitiesButton.setOnClickListener(this);
		
		mLiveEntertainmentButton = findViewById(R.id.live_entertainment_btn);
		mLiveEntertainmentButton.setOnClickListener(this);
		
		mSurroundingInfoButton = findViewById(R.id.surrounding_info_btn);
		mSurroundingInfoButton.setOnClickListener(this);
		
		mIntoCampusButton = findViewById(R.id.into_campus_btn);
		mIntoCampusButton.setOnClickListener(this);
		
		mQuestionButton = findViewById(R.id.question_btn);
		mQuestionButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Compares by identity against the fields set in initComponents, and a view matching none
		// of them does nothing. The questions button opens the FRESHMAN_CONTACT content type.
		if (view == mBackButton) {
			finish();
		} else if (view == mCampusSceneryButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_campus_scenery), Consts.WebUrlContentType.CAMPUS_SIGHT);
			startActivity(intent);
		} else if (view == mBuildingInfoButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_building_info), Consts.WebUrlContentType.BUILDING_INFO);
			startActivity(intent);
		} else if (view == mApartmentInfoButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_apartment_info), Consts.WebUrlContentType.APARTMENT_INFO);
			startActivity(intent);
		} else if (view == mSportsFacilitiesButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_sports_facilities), Consts.WebUrlContentType.SPORTS_FACILITIES);
			startActivity(intent);
		} else if (view == mLiveEntertainmentButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_live_entertainment), Consts.WebUrlContentType.LIVE_ENTERTAINMENT);
			startActivity(intent);
		} else if (view == mSurroundingInfoButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_surrounding_info), Consts.WebUrlContentType.SURROUNDING_INTRODUCTION);
			startActivity(intent);
		} else if (view == mIntoCampusButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_into_campus), Consts.WebUrlContentType.INTO_CAMPUS);
			startActivity(intent);
		} else if (view == mQuestionButton) {
			Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_questions), Consts.WebUrlContentType.FRESHMAN_CONTACT);
			startActivity(intent);
		}
	}

}
