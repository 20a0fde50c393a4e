/*
 * Shows one freshman dormitory passed in through the intent, lets the user pick one bed from its
 * list of free beds, and posts a booking for that bed. onCreate reads the FreshmanDormitoryInfo
 * extra, then initComponents binds views and listeners before setData fills in the text, builds
 * the bed list and sets up a two-page ViewPager of WebViews. Tabs and pager stay in step: a tab
 * click moves the pager, and onPageSelected calls changeTab, which highlights the tab and loads
 * that page's detail URL. The checked flags in mBedList hold the selection, which the popup, its
 * adapter, the label and the confirm flow all share; a confirmed booking that succeeds returns to
 * the online registration activity.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanDormitoryInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.CookieUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreshmanRoomDetailActivity extends Activity implements OnClickListener, OnPageChangeListener {

	/**
	 * Read from the extra that createIntent sets; setData dereferences it, so the extra must be
	 * present.
	 */
	private FreshmanDormitoryInfo mDormitoryInfo;
	private Button mBackButton;
	private Button mConfirmButton;
	private TextView mBuildingNameTextView;
	private TextView mRoomNoTextView;
	private TextView mRoomTypeNameTextView;
	private TextView mOrientedTextView;
	private TextView mBuildingTab;
	private TextView mRoomTab;
	private View mBuildingTabLine;
	private View mRoomTabLine;
	private ViewPager mViewPager;
	private WebView mBuildingWebView;
	private WebView mRoomWebView;
	private TextView mSelectedBedTextView;
	/**
	 * Starts as an immutable empty list, so the adapter and lookups work when no bed string is
	 * given; it is replaced by a mutable list only when one is.
	 */
	private List<BedInfo> mBedList = Collections.emptyList();
	/**
	 * Page order matters: index 0 is the building WebView and index 1 is the room WebView, which
	 * the tab clicks and onPageSelected rely on.
	 */
	private List<View> mPagerList = new ArrayList<View>();
	/**
	 * Non-null only while a popup is open; the dismiss listener clears it.
	 */
	private BedListPopup mBedListPopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_room_detail);
		mDormitoryInfo = (FreshmanDormitoryInfo) getIntent().getSerializableExtra("dormitoryInfo");
		// Views must be bound before setData writes to them.
		initComponents();
		setData();
	}
	
	private void initComponents() {
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);
		mConfirmButton = (Button) findViewById(R.id.confirm_btn);
		mConfirmButton.setOnClickListener(this);
		
		mBuildingNameTextView = (TextView) findViewById(R.id.building_name_text);
		mRoomNoTextView = (TextView) findViewById(R.id.room_no_text);
		mRoomTypeNameTextView = (TextView) findViewById(R.id.room_type_name_text);
		mOrientedTextView = (TextView) findViewById(R.id.oriented_text);
		mBuildingTab = (TextView) findViewById(R.id.building_tab);
		mBuildingTab.setOnClickListener(this);
		mRoomTab = (TextView) findViewById(R.id.room_tab);
		mRoomTab.setOnClickListener(this);
		mBuildingTabLine = findViewById(R.id.building_tab_line);
		mRoomTabLine = findViewById(R.id.room_tab_line);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOnPageChangeListener(this);
		mSelectedBedTextView = (TextView) findViewById(R.id.selected_bed_text);
		mSelectedBedTextView.setOnClickListener(this);
	}
	
	private void setData() {
		String buildingName = mDormitoryInfo.getBuildingName();
		if (buildingName != null) {
			mBuildingNameTextView.setText(buildingName);
			// append adds the name after any text the tab already has from the layout.
			mBuildingTab.append(buildingName);
		}
		
		String roomNo = mDormitoryInfo.getRoomNo();
		if (roomNo != null) {
			mRoomNoTextView.setText(roomNo);
			mRoomTab.append(roomNo);
		}
		
		String roomType = mDormitoryInfo.getRoomTypeName();
		if (roomType != null) {
			mRoomTypeNameTextView.setText(roomType);
		}
		
		String oriented = mDormitoryInfo.getOriented();
		if (oriented != null) {
			mOrientedTextView.setText(oriented);
		}
		
		String beds = mDormitoryInfo.getValidateBedNo();
		if (beds != null) {
			// For example "1,2,3" gives three unchecked BedInfo entries; a trailing comma as in
			// "1,2," still gives two, and an empty string gives one entry with an empty number.
			String[] bedArrays = beds.split(",");
			mBedList = new ArrayList<BedInfo>();
			for (String bed : bedArrays) {
				BedInfo bedInfo = new BedInfo();
				bedInfo.bedNum = bed;
				mBedList.add(bedInfo);
			}
			// No bed is checked yet, so this only shows the prompt text.
			updateSelectedBed();
		}
		
		mPagerList = new ArrayList<View>();
		mBuildingWebView = createWebView();
		mRoomWebView =createWebView();
		mPagerList.add(mBuildingWebView);
		mPagerList.add(mRoomWebView);
		mViewPager.setAdapter(new MyPagerAdapter());
		// Selects the building tab and loads its page for the initial pager position 0.
		changeTab(mBuildingTab);
	}
	
	// Strips a leading "/" so the path can be appended to the base URL
	private String formatUrl(String url) {
		// A null or empty path yields "", so only the base URL is loaded.
		if (url == null || url.length() == 0) {
			return "";
		}
		if (url.startsWith("/")) {
			// Only one leading slash is removed: "/a/b.html" becomes "a/b.html", which avoids a
			// double slash after the base URL's trailing "/".
			return url.substring(1, url.length());
		}
		return url;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mConfirmButton) {
			showCommitConfirm();
		} else if (v == mBuildingTab) {
			// A page change fires onPageSelected, which updates the tab; tapping the tab already
			// shown does not reload it.
			mViewPager.setCurrentItem(0);
		} else if (v == mRoomTab) {
			mViewPager.setCurrentItem(1);
		} else if (v == mSelectedBedTextView) {
			showBedListPopup();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			changeTab(mBuildingTab);
		} else {
			changeTab(mRoomTab);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void changeTab(View tab) {
		if (tab == mBuildingTab) {
			mBuildingTab.setSelected(true);
			mRoomTab.setSelected(false);
			mBuildingTabLine.setVisibility(View.VISIBLE);
			mRoomTabLine.setVisibility(View.GONE);
			// The page is reloaded each time the tab is selected, so swiping back and forth
			// fetches it again.
			mBuildingWebView.loadUrl("http://203.0.113.36/hicampus/" + formatUrl(mDormitoryInfo.getBuildingDetailUrl()));
		} else if (tab == mRoomTab) {
			mBuildingTab.setSelected(false);
			mRoomTab.setSelected(true);
			mBuildingTabLine.setVisibility(View.GONE);
			mRoomTabLine.setVisibility(View.VISIBLE);
			mRoomWebView.loadUrl("http://203.0.113.36/hicampus/" + formatUrl(mDormitoryInfo.getRoomDetailUrl()));	
		}
	}
	
	/**
	 * Returns the first checked bed or null; the popup's click handler keeps at most one bed
	 * checked.
	 */
	private BedInfo getSelectedBed() {
		BedInfo selectedBed = null;
		for (BedInfo bedInfo : mBedList) {
			if (bedInfo.checked) {
				selectedBed = bedInfo;
				break;
			}
		}
		return selectedBed;
	}
	
	private void showCommitConfirm() {
		BedInfo selectedBed = getSelectedBed();
		if (selectedBed != null) {
			String msg = "您选择的床位如下：\n" + selectedBed.bedNum + "\n公寓选择后不能进行更改，确认提交？";
			new AlertDialog(this).builder()
				.setMsg(msg)
				.setPositiveButton("确认", new OnClickListener() {
					@Override
					public void onClick(View v) {
						commit();
					}
				})
				.setNegativeButton("取消", null)
				.show();
		} else {
			Toast.makeText(this, "请选择床位", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void commit() {
		// The selection is checked again because this runs later, from the dialog button.
		final BedInfo selectedBed = getSelectedBed();
		if (selectedBed == null) {
			Toast.makeText(this, "请选择床位", Toast.LENGTH_SHORT).show();
		} else {
			AppUtils.showProgressDialog(this, false);
			String url = "http://203.0.113.36/hicampus/rest/biz/freshmen/domitory/booking";
			Map<String, String> params = new HashMap<String, String>();
			params.put("dormitoryId", mDormitoryInfo.getDormitoryId());
			params.put("bedNo", selectedBed.bedNum);
			Listener<JSONObject> success = new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						String result = response.getString("result");
						// Any result other than "ok" reads errmsg; if that key is absent,
						// getString throws and the generic failure message is shown instead.
						if ("ok".equals(result)) {
							onCommitSuccess();
							// The progress dialog is dismissed on every path: success, server
							// error, bad JSON and network failure.
							AppUtils.dismissProgressDialog();
						} else {
							String errmsg = response.getString("errmsg");
							onCommitFailure(errmsg);
							AppUtils.dismissProgressDialog();
						}
					} catch (JSONException e) {
						onCommitFailure();
						AppUtils.dismissProgressDialog();
					}
				}
			};
			// Network and HTTP errors end up with the same generic failure message as unparsable
			// JSON.
			ErrorListener failure = new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onCommitFailure();
					AppUtils.dismissProgressDialog();
				}
			};
			CustomJsonRequest request = new CustomJsonRequest(Method.POST, url, params, success, failure);
			request.useCommonErrorHandling(this);
			AppUtils.getRequestQueue().add(request);
		}
	}
	
	private void onCommitSuccess() {
		// Not cancelable, so the user must tap the button to move on to the next screen.
		new AlertDialog(this).builder()
			.setMsg("提交成功")
			.setCancelable(false)
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToNextPage();
				}
			})
			.show();
	}
	
	private void onCommitFailure() {
		onCommitFailure("提交失败");
	}
	
	private void onCommitFailure(String errmsg) {
		new AlertDialog(this).builder()
			.setMsg(errmsg)
			.setCancelable(false)
			.setPositiveButton("确定", new OnClickListener() {
				// The button does nothing beyond the dialog itself; the bed selection is kept so
				// the user can try again.
				@Override
				public void onClick(View v) {
				}
			})
			.show();
	}
	
	private void jumpToNextPage() {
		Intent intent = new Intent(this, FreshmanOnlineRegisterActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing FreshmanOnlineRegisterActivity in the task is
		// reused through onNewIntent, and the activities above it, this one included, are
		// finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	/**
	 * Uses the same "dormitoryInfo" key that onCreate reads back.
	 */
	public static Intent createIntent(Context context, FreshmanDormitoryInfo dormitoryInfo) {
		Intent intent = new Intent(context, FreshmanRoomDetailActivity.class);
		intent.putExtra("dormitoryInfo", dormitoryInfo);
		return intent;
	}
	
	private void updateSelectedBed() {
		// The prompt is set first and then overwritten by the first checked bed, if there is one.
		mSelectedBedTextView.setText("点击选择床位");
		for (BedInfo bedInfo : mBedList) {
			if (bedInfo.checked) {
				String text = "已选：床位" + bedInfo.bedNum;
				mSelectedBedTextView.setText(text);
				break;
			}
		}
	}
	
	private void showBedListPopup() {
		// Avoids stacking a second popup while one is open; each popup is built fresh.
		if (mBedListPopup == null || !mBedListPopup.isShowing()) {
			mBedListPopup = new BedListPopup();
			mBedListPopup.setAnimationStyle(R.style.AnimBottomPopup);
			// Anchored to the bottom of the activity's content root.
			mBedListPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
			mBedListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// 设置Activity背景透明度
					updateSelectedBed();
					// Restores full window opacity after the 0.7 dimming applied below.
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
					// Clearing the field lets the next tap build a new popup.
					mBedListPopup = null;
				}
			});
			
			// 设置Activity背景透明度
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window to 70% opacity while the popup is shown.
			lp.alpha = 0.7f;
			getWindow().setAttributes(lp);
		}
	}
	
	private class BedListPopup extends PopupWindow {
		private BedAdapter adapter;
		
		public BedListPopup() {
			super(FreshmanRoomDetailActivity.this);
			// showBedListPopup replaces this with its own animation style before showing.
			setAnimationStyle(android.R.style.Animation_Dialog);
			init();
		}
		
		private void init() {
			View contentView = LayoutInflater.from(getApplication()).inflate(R.layout.popup_freshman_beds, null);
			setContentView(contentView);
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// Focusable plus outside-touchable with a non-null background lets a touch outside the
			// popup or the back key dismiss it.
			setFocusable(true);
			setOutsideTouchable(true);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			ListView listView = (ListView) contentView.findViewById(R.id.list_view);
			adapter = new BedAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clearing every flag before setting one keeps the choice to a single bed.
					for (BedInfo bed: mBedList) {
						bed.checked = false;
					}
					BedInfo selectedBed = mBedList.get(position);
					selectedBed.checked = true;
					adapter.notifyDataSetChanged();
					// A 200 ms delay lets the checkmark redraw before the popup closes; dismissing
					// it triggers onDismiss, which refreshes the label.
					mSelectedBedTextView.postDelayed(new Runnable() {
						@Override
						public void run() {
							BedListPopup.this.dismiss();
						}
					}, 200);
				}
			});
		}
	}
	
	/**
	 * Reads mBedList directly, so notifyDataSetChanged after flag changes is enough to redraw the
	 * rows.
	 */
	private class BedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBedList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBedList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows reuse the holder stored in the tag instead of looking up the child
			// views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_freshman_bed, null);
				viewHolder = new ViewHolder();
				viewHolder.bedNumTextView = (TextView) convertView.findViewById(R.id.bed_num_text);
				viewHolder.bedCheckedImage = (ImageView) convertView.findViewById(R.id.bed_checked_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			BedInfo bedInfo = mBedList.get(position);
			viewHolder.bedNumTextView.setText(bedInfo.bedNum);
			// INVISIBLE rather than GONE keeps the image's space, so rows stay aligned.
			viewHolder.bedCheckedImage.setVisibility(bedInfo.checked ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
	
	private static class ViewHolder {
		TextView bedNumTextView;
		ImageView bedCheckedImage;
	}
	
	/**
	 * checked is set only by the popup's click handler and read by the label, the adapter and
	 * getSelectedBed.
	 */
	private class BedInfo {
		String bedNum;
		boolean checked;
	}
	
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPagerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = mPagerList.get(position);
			// The same two WebViews are added and removed again rather than recreated, so their
			// loaded pages are kept.
			container.addView(v);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = mPagerList.get(position);
			container.removeView(v);
		}
	}
	
	private WebView createWebView() {
		// Cookies are synced once for each WebView, before it is created.
		CookieUtils.syncCookie(this);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads links in the same WebView; returning true tells WebView the load has been
				// handled here.
				view.loadUrl(url);
				return true;
			}
		});
		return webView;
	}
}
