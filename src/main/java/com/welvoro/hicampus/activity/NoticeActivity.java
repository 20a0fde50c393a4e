/*
 * Shows campus notices split into groups: a left sliding menu lists the groups fetched from the
 * server, and the main list shows the notices of the chosen group, loaded in pages of requestSize.
 * obtainMenuListFromServer fills the menu and then requests the first group. A menu tap clears the
 * list and requests another group, and scrolling onto the footer requests the next page starting
 * at the current list size. Responses are appended to mNoticeList, and only the Handler message
 * LOAD_DATE_FINISHED copies that list into the notice adapter, which keeps its own clone. The
 * "campusnotice" rows from DatabaseManager decide which menu entries show a new badge, and viewing
 * an entry deletes its row.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeDetailInfo;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity {

	/**
	 * The what value of the Handler message sent when a notice request ends, whatever its outcome.
	 */
	private static final int LOAD_DATE_FINISHED = 1;
	private LayoutInflater mInflater;
	private SlidingMenu mSlideMenu;
	private ListView mNoticeListView;
	private ListView mNoticeMenuListView;
	private View mFootView;
	private NoticeListAdapter mNoticeListAdapter;
	private MenuListAdapter mMenuListAdapter;
	/**
	 * Collects every page loaded for the current group; the notice adapter sees it only through
	 * clones made by setDatas.
	 */
	private ArrayList<NoticeDetailInfo> mNoticeList;
	/**
	 * Start offset for the first page of a group; the shown code never changes it from 0, so later
	 * pages pass mNoticeList.size() instead.
	 */
	private int startIndex = 0;
	/**
	 * Page size, sent as the row parameter of each notice request.
	 */
	private int requestSize = 20;
	/**
	 * Group id of the notices on display; the scroll listener uses it to fetch further pages of
	 * the same group.
	 */
	private String mCurrentNoticeGroup;
	private DatabaseManager mDbManager;
	private TextView mError;
	private String mCurrentGroupName;
	/**
	 * Eight menu icons, reused in a cycle by position % 8.
	 */
	private static int[] mNoticeIcon = {
			R.drawable.icon_notice_1,
			R.drawable.icon_notice_2,
			R.drawable.icon_notice_3,
			R.drawable.icon_notice_4,
			R.drawable.icon_notice_5, 
			R.drawable.icon_notice_6,
			R.drawable.icon_notice_7,
			R.drawable.icon_notice_8, 
	};
	
	/**
	 * Index of the last visible row, footer included, updated by onScroll.
	 */
	private int mLastNoticeItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notice);
		mDbManager = new DatabaseManager(this);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSlideMenu = new SlidingMenu(this);
        mSlideMenu.setMode(SlidingMenu.LEFT);
        mSlideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlideMenu.setShadowDrawable(R.drawable.shadow);
        mSlideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlideMenu.setFadeDegree(0.5f);
        mSlideMenu.setShadowWidth(50);
        mSlideMenu.setFadeEnabled(true);
        mSlideMenu.setBehindScrollScale(0.7f);
        mSlideMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        View contentView = mInflater.inflate(R.layout.notice_slide_menu, null);
        mNoticeMenuListView = (ListView) contentView.findViewById(R.id.menu_list);
        View back = contentView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mMenuListAdapter = new MenuListAdapter();
        mNoticeMenuListView.setAdapter(mMenuListAdapter);
        
        // Marks the first group as selected, matching obtainMenuListFromServer, which loads the
        // first group by default.
        mNoticeMenuListView.setItemChecked(0, true);
        mSlideMenu.setMenu(contentView);
        mNoticeListView = (ListView) findViewById(R.id.notice_list);
        mFootView = mInflater.inflate(R.layout.footer_load_more, null);
		// The footer is added before setAdapter, which older ListView versions require.
		mNoticeListView.addFooterView(mFootView);
		mNoticeListAdapter = new NoticeListAdapter();
		mNoticeList = new ArrayList<NoticeDetailInfo>();
		mError = (TextView) findViewById(R.id.error);
		mNoticeListView.setAdapter(mNoticeListAdapter);
		mNoticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// the footer is the last visible item: load the next page
				if(mLastNoticeItem == mNoticeListAdapter.getCount()){
					mFootView.setVisibility(View.VISIBLE);
					
					// Requests wait until scrolling stops; the start offset is the number of
					// notices already held, e.g. 20 loaded gives start=20 and row=20.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						obtainNoticeListFromServer(mCurrentNoticeGroup, mNoticeList.size(), requestSize);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: rows 12 to 20 visible give 12 + 9 - 1 = 20, which equals an adapter
				// count of 20 notices, so the footer at index 20 is in view.
				mLastNoticeItem = firstVisibleItem + visibleItemCount -1;
			}
		});
		
		View menu = findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSlideMenu.toggle();
			}
		});
		
		View close = findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts the load chain; the first notice page is requested from the menu response.
		obtainMenuListFromServer();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 创建菜单列表适配器
	 */
	private class MenuListAdapter extends BaseAdapter{

		private List<NoticeInfo> mDatas;
		private List<NoticeInfo> mReadList;
		
		/**
		 * Re-reads the "campusnotice" records together with the data so isNew compares against
		 * current rows.
		 */
		public void setData(List<NoticeInfo> data){
			mDatas = data;
			mReadList = mDbManager.query("campusnotice");
		}
		@Override
		public int getCount() {
			return mDatas != null ? mDatas.size() : 0;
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
			final MenuWrapper holder;
			if(convertView == null){
				holder = new MenuWrapper();
				convertView = mInflater.inflate(R.layout.notice_menu_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.noticeLayout = convertView.findViewById(R.id.notice_item);
				holder.noticeNew = convertView.findViewById(R.id.notice_new);
				convertView.setTag(holder);
			}else{
				holder = (MenuWrapper) convertView.getTag();
			}
			// Example: position 10 uses icon index 10 % 8 = 2.
			holder.icon.setBackgroundResource(mNoticeIcon[position % 8]);
			final NoticeInfo info = mDatas.get(position);
			holder.title.setText(info.getTypeName());
			// The first group never shows a badge and its record is deleted, since it is the group
			// loaded on launch.
			if(position == 0){
				holder.noticeNew.setVisibility(View.INVISIBLE);
				mDbManager.delete(info);
			}else{
				// A group with a matching "campusnotice" row keeps the badge; otherwise the badge
				// is hidden and the row deleted, on every bind.
				if(isNew(info)){
					holder.noticeNew.setVisibility(View.VISIBLE);
				}else{
					holder.noticeNew.setVisibility(View.INVISIBLE);
					mDbManager.delete(info);
				}
			}
			// Set on each bind so the listener captures this row's position and info even after
			// the view is recycled.
			holder.noticeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mNoticeMenuListView.setItemChecked(position, true);
					holder.noticeNew.setVisibility(View.INVISIBLE);
					mDbManager.delete(info);
					mSlideMenu.toggle();
					// Clears the shared list before the request so the new group's pages are not
					// appended to the old ones, and pushes an empty clone so the old rows vanish
					// at once.
					mNoticeList.clear();
					mNoticeListAdapter.setDatas(mNoticeList);
					mNoticeListAdapter.notifyDataSetChanged();
					// Re-queried after the delete so later isNew checks no longer see this group's
					// record.
					mReadList = mDbManager.query("campusnotice");
					// Starts at startIndex (0); mCurrentNoticeGroup is updated right after, before
					// the asynchronous response, so scroll paging follows the new group.
					obtainNoticeListFromServer(info.getGroup(), startIndex, requestSize);
					mCurrentNoticeGroup = info.getGroup();
					mCurrentGroupName = info.getTypeName();
				}
			});
			return convertView;
		}
		
		/**
		 * Returns true when info's group equals the group of any record from the last query, so
		 * setData must have run first.
		 */
		private boolean isNew(NoticeInfo info){
			for(NoticeInfo notice : mReadList){
				if(notice.getGroup().equals(info.getGroup())){
					return true;
				}
			}
			return false;
		}
	}
	
	private class NoticeListAdapter extends BaseAdapter{

		private List<NoticeDetailInfo> mList;
		public void setDatas(ArrayList<NoticeDetailInfo> list){
			// Stores a clone so appending to mNoticeList in a response does not change what the
			// ListView shows until the Handler calls setDatas again.
			mList = (ArrayList<NoticeDetailInfo>) list.clone();
		}
		@Override
		public int getCount() {
			return mList != null ? mList.size(): 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeWrapper holder;
			if(convertView == null){
				holder = new NoticeWrapper();
				convertView = mInflater.inflate(R.layout.notice_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			}else{
				holder = (NoticeWrapper) convertView.getTag();
			}
			final NoticeDetailInfo notice = mList.get(position);
			holder.title.setText(notice.getMsgTitle());
			holder.content.setText(notice.getMsgContent());
			// The date value is turned into a Long and formatted as a millisecond timestamp by the
			// shared date format.
			holder.date.setText(AppUtils.getSimpleDateFormat().format(Long.valueOf(notice.getMsgDate())));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NoticeActivity.this, NoticeDetailActivity.class);
					// Passes the notice under "info" without an isSystemNotice flag, so
					// NoticeDetailActivity reads it as a NoticeDetailInfo.
					intent.putExtra("info", notice);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * View holder for a notice row, kept in the row's tag to skip repeated findViewById calls.
	 */
	private class NoticeWrapper{
		public TextView title;
		public TextView content;
		public TextView date;
	}
	
	/**
	 * View holder for a menu row, kept in the row's tag.
	 */
	private class MenuWrapper{
		public ImageView icon;
		public TextView title;
		public View noticeLayout;
		public View noticeNew;
	}
	
	/**
	 * Fetches the group list for the stored user id; the server-result, parse and network failure
	 * paths each show the error view wired to call this method again.
	 */
	private void obtainMenuListFromServer(){
		mNoticeListView.setVisibility(View.VISIBLE);
		mError.setVisibility(View.INVISIBLE);
		String url = "http://203.0.113.10/hicampus/message/types?userId=" + AppUtils.getSharedPreferencesManager().getUserId();
		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					if("ok".equals(result)){
						List<NoticeInfo> noticeGroup = JSONTool.parseNoticeMenuInfo(response);
						mMenuListAdapter.setData(noticeGroup);
						mMenuListAdapter.notifyDataSetChanged();
						// With no groups there is nothing to load, so the error text replaces the
						// list and no notice request is made.
						if(noticeGroup.size() == 0){
							mNoticeListView.setVisibility(View.INVISIBLE);
							mError.setVisibility(View.VISIBLE);
							mError.setText("\u6ca1\u6709\u901a\u77e5");
							return;
						}
						
						// Loads the first group, matching the row marked checked in onCreate.
						obtainNoticeListFromServer(noticeGroup.get(0).getGroup(), startIndex, requestSize);
						mCurrentNoticeGroup = noticeGroup.get(0).getGroup();
					}else{
						mNoticeListView.setVisibility(View.INVISIBLE);
						mError.setVisibility(View.VISIBLE);
						mError.setText("\u70b9\u51fb\u5c4f\u5e55\uff0c\u91cd\u65b0\u52a0\u8f7d");
						mError.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								obtainMenuListFromServer();
							}
						});
					}
				} catch (JSONException e) {
					mNoticeListView.setVisibility(View.INVISIBLE);
					mError.setVisibility(View.VISIBLE);
					mError.setText("\u70b9\u51fb\u5c4f\u5e55\uff0c\u91cd\u65b0\u52a0\u8f7d");
					mError.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							obtainMenuListFromServer();
						}
					});
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mNoticeListView.setVisibility(View.INVISIBLE);
				mError.setVisibility(View.VISIBLE);
				mError.setText("\u70b9\u51fb\u5c4f\u5e55\uff0c\u91cd\u65b0\u52a0\u8f7d");
				mError.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						obtainMenuListFromServer();
					}
				});
			}
		});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}
	
	/**
	 * Requests count notices of group type from offset startIndex and appends them to mNoticeList;
	 * the parameters are final so the retry listeners can repeat the same request.
	 */
	private void obtainNoticeListFromServer(final String type, final int startIndex, final int count){
		
		mNoticeListView.setVisibility(View.VISIBLE);
		mError.setVisibility(View.INVISIBLE);
		// The dialog is dismissed in both the response and the error listener.
		AppUtils.showProgressDialog(this, true);
		String userId = AppUtils.getSharedPreferencesManager().getUserId();
		String userType = AppUtils.getSharedPreferencesManager().getUserType();
		String url = "http://203.0.113.10/hicampus/" + "messgeslist?" + "typeid=" + type + "&" + "userId=" + userId +"&" +"userType=" + userType + "&" + "start=" + startIndex + "&" + "row=" + count;
		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				AppUtils.dismissProgressDialog();
				try {
					String result = response.getString("result");
					if("ok".equals(result)){
						ArrayList<NoticeDetailInfo> list = JSONTool.parseNoticeList(response);
						// Only title, content and date are copied into new objects, so those are
						// the fields the rows and the detail screen receive.
						for(NoticeDetailInfo info : list){
							NoticeDetailInfo i = new NoticeDetailInfo();
							i.setMsgContent(info.getMsgContent());
							i.setMsgDate(info.getMsgDate());
							i.setMsgTitle(info.getMsgTitle());
							mNoticeList.add(i);
						}
						// An empty list after appending means the group has no notices at all; a
						// later page that returns nothing leaves earlier rows shown.
						if(mNoticeList.size() == 0){
							mNoticeListView.setVisibility(View.INVISIBLE);
							mError.setVisibility(View.VISIBLE);
							mError.setText("\u6ca1\u6709\u901a\u77e5");
						}else{
							mNoticeListView.setVisibility(View.VISIBLE);
							mError.setVisibility(View.INVISIBLE);
						}
					}else{
						// A failed request shows the retry view only when nothing is loaded yet;
						// once rows are shown they stay in place.
						if(mNoticeList.size() == 0){
							mNoticeListView.setVisibility(View.INVISIBLE);
							mError.setVisibility(View.VISIBLE);
							mError.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									obtainNoticeListFromServer(type, startIndex, count);
								}
							});
						}
					}
				} catch (JSONException e) {
					if(mNoticeList.size() == 0){
						mNoticeListView.setVisibility(View.INVISIBLE);
						mError.setVisibility(View.VISIBLE);
						mError.setText("\u70b9\u51fb\u5c4f\u5e55\u91cd\u65b0\u52a0\u8f7d");
						mError.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								obtainNoticeListFromServer(type, startIndex, count);
							}
						});
					}
				}
				// Sent after every parsed response, success or not, so the footer hides and the
				// adapter takes a fresh clone.
				mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The error path also sends the message so the footer is hidden and the adapter
				// refreshed.
				mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
				AppUtils.dismissProgressDialog();
				mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
				if(mNoticeList.size() == 0){
					mNoticeListView.setVisibility(View.INVISIBLE);
					mError.setVisibility(View.VISIBLE);
					mError.setText("\u70b9\u51fb\u5c4f\u5e55\uff0c\u91cd\u65b0\u52a0\u8f7d");
					mError.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							obtainNoticeListFromServer(type, startIndex, count);
						}
					});
				}
			}
		});
		request.useCommonErrorHandling(this);
		// 新请求发出时取消本页尚未返回的请求，旧的结果不再加入列表
		AppUtils.getRequestQueue().cancelAll(this);
		// Tagged with this activity so the next call's cancelAll drops it; the menu request
		// carries no tag and is not cancelled.
		request.setTag(this);
		AppUtils.getRequestQueue().add(request);
	}
	
	/**
	 * Created while the activity is constructed, so its messages run on the main thread, where the
	 * adapter and views may be changed.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATE_FINISHED:
				// Hides the footer shown by the scroll listener once loading ends.
				mFootView.setVisibility(View.INVISIBLE);
				if(mNoticeListAdapter != null){
					mNoticeListAdapter.setDatas(mNoticeList);
					mNoticeListAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void showToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	
}
