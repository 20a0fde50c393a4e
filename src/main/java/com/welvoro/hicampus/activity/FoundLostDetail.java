/*
 * Shows one lost-or-found notice read from the serializable "foundlost" extra, with wording chosen
 * by the TYPE extra, and lays out its images as network-loaded thumbnails. Tapping a thumbnail
 * opens the same URL full screen in a popup that closes on any tap.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FoundLostInfo;
import com.welvoro.hicampus.util.AppUtils;

public class FoundLostDetail extends Activity {
	private LayoutInflater mInflater;
	private int mScreenWidth;

	private float mDensity;

	private int[] imageIds = new int[] { R.drawable.banner_1, R.drawable.banner_2, R.drawable.banner_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_foundlost_detail);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		Intent intent = getIntent();
		// "found" selects the found-item wording, and any other value, including a missing extra,
		// selects the lost-item wording.
		String type = intent.getStringExtra("TYPE");
		FoundLostInfo info = (FoundLostInfo) intent.getSerializableExtra("foundlost");

		mDensity = getResources().getDisplayMetrics().density;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FoundLostDetail.this.finish();
			}
		});

		TextView lableEventPosition = (TextView) findViewById(R.id.lable_event_position);
		TextView lableEventDate = (TextView) findViewById(R.id.lable_event_date);
		TextView title = (TextView) findViewById(R.id.title);

		if ("found".equals(type)) {
			lableEventPosition.setText("拾取地点");
			lableEventDate.setText("拾取时间");
			title.setText("失物招领");
		} else {
			lableEventPosition.setText("丢失地点");
			lableEventDate.setText("丢失时间");
			title.setText("寻物启事");
		}

		TextView titleTv = (TextView) findViewById(R.id.subject);
		titleTv.setText(info.getTitle());

		TextView contateTv = (TextView) findViewById(R.id.phone);
		contateTv.setText(info.getTelphone());

		TextView positionTv = (TextView) findViewById(R.id.event_position);
		positionTv.setText(info.getEventPosition());

		TextView dateTv = (TextView) findViewById(R.id.date);
		dateTv.setText(info.getEventDate());

		TextView descriptionTv = (TextView) findViewById(R.id.description);
		descriptionTv.setText(info.getDescription());

		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.image_layout);
		for (int i = 0; i < info.getImages().size(); i++) {
			final String imageUrl = info.getImages().get(i);
			final NetworkImageView imageView = new NetworkImageView(this);
			// Three thumbnails share the width left after 60dp is set aside for margins. On a 1080
			// px screen at density 3, that gives (1080 - 180) / 3 = 300 px square.
			double width = (mScreenWidth - 60 * mDensity) / 3;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, (int) width);
			// Sets 5dp side margins and 15dp top and bottom margins; three thumbnails' side
			// margins add up to 30dp of the 60dp set aside above.
			int p = (int)(5 * mDensity);
			params.setMargins(p, p * 3, p, p * 3);
			params.weight = 1;

			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setDefaultImageResId(R.drawable.thumbnail_foundlost_default);
			imageView.setImageUrl(imageUrl, AppUtils.getImageLoader());

			imageLayout.addView(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBigImage(imageView, imageUrl);
				}
			});

			// a bare server path or one ending in "null" means no image was uploaded
			if (!"http://203.0.113.10/hicampus/".equals(imageUrl)
					&& !"http://203.0.113.10/hicampus/null".equals(imageUrl)) {
				// INVISIBLE rather than GONE keeps an empty image's space, so the other thumbnails
				// stay in their positions.
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a full-screen, focusable popup from image_preview and loads the URL into it with the
	 * shared image loader and the same placeholder. A tap on the root view dismisses it.
	 */
	private void showBigImage(ImageView imageView, String imageUrl) {
		View view = mInflater.inflate(R.layout.image_preview, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		image.setDefaultImageResId(R.drawable.thumbnail_foundlost_default);
		image.setImageUrl(imageUrl, AppUtils.getImageLoader());

		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.update();
		pop.showAtLocation(imageView, Gravity.NO_GRAVITY, 0, 0);
	}
}
