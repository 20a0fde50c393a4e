/*
 * Builds the campus tab: a grid of campus module tiles ending in an add tile, an auto-rolling
 * banner pager with a page indicator, and notice and news buttons with "new" badges. Badge
 * visibility is first set from stored records in DatabaseManager and later switched on by a
 * broadcast carrying a JSON push message. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, and banner rolling follows onStart and onStop. The host activity
 * must be a MainActivity, because banner sources are read from it.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;
import com.welvoro.hicampus.view.CirclePageIndicator;
import com.welvoro.hicampus.view.HeadViewAdapter;
import com.welvoro.hicampus.view.HeadViewPager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampusFragment extends Fragment {
	
	private GridView mGridView;
	private FunctionAdapter mFunctionAdapter;
	private HeadViewPager mHeadViewPager;
	private HeadViewAdapter mHeadViewAdapter;
	private CirclePageIndicator mPageIndicator;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it lives exactly as long as
	 * the fragment's view.
	 */
	private BroadcastReceiver mNoticeReeiver;
	private ImageView mNoticeNew;
	private ImageView mNewsNew;
	private DatabaseManager mDbManager;
	
	@Override
	public void onAttach(Activity activity) {
		// Created here, before onCreateView, because updateNewFlag queries it while the view is
		// being built.
		mDbManager = new DatabaseManager(activity);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_campus, null);
		mGridView = (GridView)view.findViewById(R.id.function_module);
		
		// The function bar belongs to the host activity's layout rather than this fragment's view,
		// so it is looked up through getActivity and shown when present.
		View bar = getActivity().findViewById(R.id.function_bar);
		if (bar == null) {
			Log.e("", "null");
		} else{
			bar.setVisibility(View.VISIBLE);
		}
		mFunctionAdapter = new FunctionAdapter(getActivity());
		mFunctionAdapter.setDatas(Consts.FUNCTION_CAMPUS_ICON);
		mGridView.setAdapter(mFunctionAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		//顶部Banner
		mHeadViewPager = (HeadViewPager)view.findViewById(R.id.view_pager);
		// Keeps one banner page on each side of the current one alive.
		mHeadViewPager.setOffscreenPageLimit(1);
		mHeadViewAdapter = new HeadViewAdapter(getActivity());
		// Banner images come from the host, so getActivity must be a MainActivity;
		// updateBannerSources reloads them later.
		mHeadViewAdapter.setBannerSources(((MainActivity) getActivity()).getBannerSources());
		mHeadViewPager.setAdapter(mHeadViewAdapter);
		mPageIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
		mPageIndicator.setViewPager(mHeadViewPager);
		mHeadViewPager.startRollingAnimation();
		//顶部Banner end
		
		mNoticeReeiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra holds a JSON object whose "type" field picks the badge: "news" and
				// "campusnotice" are handled and other types are ignored. Badges are only turned
				// on here, never hidden, and a payload that fails to parse is dropped silently.
				String noticeInfo = intent.getStringExtra("PUSH_MESSAGE");
				try {
					JSONObject json = new JSONObject(noticeInfo);
					String type = json.getString("type");
					if ("news".equals(type)) {
						mNewsNew.setVisibility(View.VISIBLE);
					} else if ("campusnotice".equals(type)) {
						mNoticeNew.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					//Do nothing
				}
				
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welvoro.hicampus.UPDATE");
		getActivity().registerReceiver(mNoticeReeiver, filter);
		
		//图标角标
		mNoticeNew = (ImageView) view.findViewById(R.id.notice_new);
		mNewsNew = (ImageView) view.findViewById(R.id.news_new);
		updateNewFlag();
		//图标角标end
		
		//通知公告
		View noticeButton = view.findViewById(R.id.notice_button);
		noticeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// A user who is not logged in is sent to LoginActivity instead of the notice list;
				// the news button below follows the same rule.
				if (AppUtils.getSharedPreferencesManager().hasLogined()) {
					intent.setClass(getActivity(), NoticeActivity.class);
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
				}
				startActivity(intent);
			}
		});
		//通知公告end
		
		//校园新闻
		View newsButton = view.findViewById(R.id.news_button);
		newsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if (AppUtils.getSharedPreferencesManager().hasLogined()) {
					intent.setClass(getActivity(), NewsActivity.class);
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
				}
				startActivity(intent);
			}
		});
		//校园新闻end
		
		return view;
	}
	
	/**
	 * Shows each badge when the database holds at least one record of its type and hides it when
	 * there are none; with no "campusnotice" rows the notice badge is hidden even if news rows
	 * exist.
	 */
	private void updateNewFlag() {
		List<NoticeInfo> queryNotice = mDbManager.query("campusnotice");
		if (queryNotice.size() == 0) {
			mNoticeNew.setVisibility(View.INVISIBLE);
		} else {
			mNoticeNew.setVisibility(View.VISIBLE);
		}
		List<NoticeInfo> queryNews = mDbManager.query("news");
		if (queryNews.size() == 0) {
			mNewsNew.setVisibility(View.INVISIBLE);
		} else {
			mNewsNew.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Null until onCreateView has run, in which case restarting the banner is skipped.
		if (mHeadViewPager != null) {
			mHeadViewPager.startRollingAnimation();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mHeadViewPager.stopRollingAnimation();
	}
	
	@Override
	public void onDestroyView() {
		// Undoes the registration made in onCreateView and stops the banner before the view goes
		// away.
		getActivity().unregisterReceiver(mNoticeReeiver);
		mHeadViewPager.stopRollingAnimation();
		super.onDestroyView();
	}
	
	/**
	 * Re-reads banner sources from MainActivity and sets the adapter again so the pager rebuilds
	 * its pages; does nothing before onCreateView has created the pager and adapter.
	 */
	public void updateBannerSources() {
		if (mHeadViewAdapter != null && mHeadViewPager != null) {
			mHeadViewAdapter.setBannerSources(((MainActivity) getActivity()).getBannerSources());
			mHeadViewPager.setAdapter(mHeadViewAdapter);
		}
	}
	
	/**
	 * Holder for a grid cell's icon and title, stored as the cell's tag.
	 */
	class ImgTextWrapper{
		ImageView imageView;
		TextView textView;
	}
	
	public class FunctionAdapter extends BaseAdapter{
		private int[] mDatas;
		
		private Context context;
		public FunctionAdapter(Context context){
			this.context = context;
		}
		
		public void setDatas(int[] datas){
			this.mDatas = datas;
		}
		
		@Override
		public int getCount() {
			// One cell more than there are icons, and the extra last cell is the add tile: with 8
			// icons, positions 0 to 7 are modules and position 8 is the add tile.
			return mDatas.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImgTextWrapper wrapper;
			if(convertView == null){
				wrapper = new ImgTextWrapper();
				convertView = LayoutInflater.from(context).inflate(R.layout.function_item, null);
				wrapper.imageView = (ImageView)convertView.findViewById(R.id.function_icon);
				wrapper.textView = (TextView)convertView.findViewById(R.id.function_title);
				convertView.setTag(wrapper);
				convertView.setPadding(15, 15, 15, 15);
			}else{
				wrapper = (ImgTextWrapper)convertView.getTag();
			}
			// The add tile opens AddFunctionActivity with type "campus", which lists
			// CAMPUS_FUNCTION.
			if (position == mDatas.length) {
				wrapper.imageView.setBackgroundResource(R.drawable.icon_add);
				wrapper.textView.setText("模块添加");
				wrapper.imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("type", "campus");
						intent.setClass(getActivity(), AddFunctionActivity.class);
						startActivity(intent);
					}
				});
			} else {
				wrapper.imageView.setBackgroundResource(Consts.FUNCTION_CAMPUS_ICON[position]);
				wrapper.textView.setText(Consts.FUNCTION_CAMPUS_NAME[position]);
				//校园地图
				if (position == 5) {
					// Position 5 opens LocationActivity; every other module opens WebViewActivity
					// with its name as the title and its content type from the same index.
					wrapper.imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), LocationActivity.class);
							startActivity(intent);
						}
					});
				} else {
					wrapper.imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = WebViewActivity.createIntent(getActivity(), Consts.FUNCTION_CAMPUS_NAME[position], Consts.FUNCTION_CAMPUS_CONTENT_TYPE[position]);
							startActivity(intent);
						}
					});
				}
				
			}
			return convertView;
		}
	}
	
}
