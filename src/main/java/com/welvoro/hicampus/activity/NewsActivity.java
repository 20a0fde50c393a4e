/*
 * Shows a news screen: a sliding side menu lists news types fetched from a server, and the main
 * list shows paged news items of the chosen type. onCreate builds both lists and calls
 * obtainMenuListFromServer, whose success loads the first page of the first type through
 * obtainNewsListFromServer. Each news response appends to the shared mNewsList and posts
 * LOAD_DATE_FINISHED, so the handler pushes a copy into the news adapter. Scrolling onto the
 * footer requests the next page starting at mNewsList.size(), while picking a menu row clears
 * mNewsList and restarts from 0. When a load fails and nothing is shown yet, the error text
 * becomes a tap-to-retry.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NewsDetailInfo;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity {
	
	private SlidingMenu mSlideMenu;
	private ListView mNewsMenuListView;
	private ListView mNewsListView;
	private LayoutInflater mInflater;
	private MenuListAdapter mMenuListAdapter;
	private NoticeListAdapter mNewsListAdapter;
	private DatabaseManager mDbManager;
	/**
	 * Offset for a type's first page; nothing here changes it, so the first load and every menu
	 * tap request from 0.
	 */
	private int startIndex = 0;
	/**
	 * Page size sent as count; later pages start at the number of items already held, e.g. after
	 * two full pages the request is start=40&count=20.
	 */
	private int requestSize = 20;
	/**
	 * Responses append to this list; the news adapter sees it only through the copies that
	 * setDatas makes.
	 */
	private ArrayList<NewsDetailInfo> mNewsList;
	private TextView mError;
	/**
	 * Menu icons are picked by position modulo 8, so row 9 reuses the icon at index 1.
	 */
	private static int mNoticeIcon[] = {
		R.drawable.icon_notice_1,
		R.drawable.icon_notice_2,
		R.drawable.icon_notice_3,
		R.drawable.icon_notice_4,
		R.drawable.icon_notice_5,
		R.drawable.icon_notice_6,
		R.drawable.icon_notice_7,
		R.drawable.icon_notice_8};
	/**
	 * Type code put in the news URL; the scroll listener reads it to fetch further pages of the
	 * same type.
	 */
	private String mCurrentNewsGroup;
	private String mCurrentGroupName;
	private static final int LOAD_DATE_FINISHED = 1;		
	/**
	 * Adapter position of the last visible row, refreshed on every scroll callback.
	 */
	private int mLastNewsItem;
	/**
	 * Load-more footer, made visible while a news request runs and hidden again by the handler.
	 */
	private View mFootView;
	/**
	 * Created during construction on the main thread, so its messages run on the main thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler ()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATE_FINISHED:
				mFootView.setVisibility(View.INVISIBLE);
				if (mNewsListAdapter != null)
				{
					// Hands the accumulated list to the adapter's own copy and hides the footer.
					// Every finished news request not cancelled ends up here, on the main thread.
					mNewsListAdapter.setDatas(mNewsList);
					mNewsListAdapter.notifyDataSetChanged();
				}
				
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notice);
		((TextView)findViewById(R.id.title)).setText("新闻");
		mDbManager = new DatabaseManager(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSlideMenu = new SlidingMenu(NewsActivity.this);
		mSlideMenu.setMode(SlidingMenu.LEFT);
		mSlideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlideMenu.setShadowDrawable(R.drawable.shadow);
		mSlideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlideMenu.setFadeDegree(0.5f);
		mSlideMenu.setShadowWidth(50);
		mSlideMenu.setFadeEnabled(true);
		mSlideMenu.setBehindScrollScale(0.7f);
		mSlideMenu.attachToActivity(NewsActivity.this,
				SlidingMenu.SLIDING_WINDOW);
		View menu = mInflater.inflate(R.layout.notice_slide_menu, null);
		mNewsMenuListView = (ListView) menu.findViewById(R.id.menu_list);
		((TextView)menu.findViewById(R.id.title)).setText("新闻类型");
		View back = menu.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewsActivity.this.finish();
			}
		});
		mMenuListAdapter = new MenuListAdapter();
		mNewsMenuListView.setAdapter(mMenuListAdapter);
		// Row 0 is checked before any data arrives, matching the first group that the menu
		// response loads.
		mNewsMenuListView.setItemChecked(0, true);
		mSlideMenu.setMenu(menu);
		mNewsListView = (ListView) findViewById(R.id.notice_list);
		mFootView = mInflater.inflate(
				R.layout.footer_load_more, null);
		// The footer takes the position just after the last adapter item, which the scroll check
		// compares against getCount.
		mNewsListView.addFooterView(mFootView);
		mNewsListAdapter = new NoticeListAdapter();
		mNewsList = new ArrayList<>();
		mError = (TextView)findViewById(R.id.error);
		mNewsListView.setAdapter(mNewsListAdapter);
		mNewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Footer reached: load the next page once scrolling stops
				if(mLastNewsItem == mNewsListAdapter.getCount()){
					mFootView.setVisibility(View.VISIBLE);
					// The footer is shown as soon as it is reached, but the request only fires
					// once scrolling has stopped.
					if (scrollState == SCROLL_STATE_IDLE) {
						obtainNewsListFromServer(mCurrentNewsGroup, mNewsList.size(), requestSize);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 12 and 9 visible gives 20; with 20 news items the footer
				// sits at position 20, so it is on screen.
				mLastNewsItem = firstVisibleItem + visibleItemCount -1;
			}
		});
		View toggle = findViewById(R.id.menu);
		toggle.setOnClickListener(new View.OnClickListener() {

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
		obtainMenuListFromServer();
	
		super.onCreate(savedInstanceState);
	}

	/**
	 * Fetches the type list into the menu adapter. A result other than "ok", a JSON error or a
	 * Volley error each hide the news list and make the error text call this method again on tap.
	 */
	private void obtainMenuListFromServer() {
		mNewsListView.setVisibility(View.VISIBLE);
		mError.setVisibility(View.INVISIBLE);
		String url = "http://203.0.113.36/hicampus/news/types";
		CustomJsonRequest newsMenuRequest = new CustomJsonRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() { 
					@Override
					public void onResponse(JSONObject response) {
						try {
							String result = response.getString("result");
							if ("ok".equals(result))
							{
								List<NoticeInfo> newsGroup = JSONTool
										.parseNewsMenuInfo(response);
								mMenuListAdapter.setData(newsGroup);
								mMenuListAdapter.notifyDataSetChanged();
								if(newsGroup.size() == 0)
								{
									mNewsListView.setVisibility(View.INVISIBLE);
									mError.setVisibility(View.VISIBLE);
									mError.setText("没有新闻");
									return;
								}
								// Loads the first group's news, which matches row 0 being checked
								// in onCreate; an empty menu says so above instead.
								obtainNewsListFromServer(newsGroup.get(0).getGroup(), startIndex, requestSize);
								mCurrentNewsGroup = newsGroup.get(0).getGroup();
							}
							else
							{
								mNewsListView.setVisibility(View.INVISIBLE);
								mError.setVisibility(View.VISIBLE);
								mError.setText("点击屏幕，重新加载");
								mError.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										obtainMenuListFromServer();
									}
								});
							}

						} catch (JSONException e) {
							mNewsListView.setVisibility(View.INVISIBLE);
							mError.setVisibility(View.VISIBLE);
							mError.setText("点击屏幕，重新加载");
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
						mNewsListView.setVisibility(View.INVISIBLE);
						mError.setVisibility(View.VISIBLE);
						mError.setText("点击屏幕，重新加载");
						mError.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								obtainMenuListFromServer();
							}
						});
					}
				});
		newsMenuRequest.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(newsMenuRequest);
	}
	
	/**
	 * Requests count items of the given type from startIndex; the arguments go into the query
	 * string unencoded. Results are appended, never replace mNewsList, so a caller wanting a fresh
	 * list clears it first, as the menu click does.
	 */
	private void obtainNewsListFromServer(final String type, final int startIndex, final int count) {
		mNewsListView.setVisibility(View.VISIBLE);
		mError.setVisibility(View.INVISIBLE);
		mFootView.setVisibility(View.VISIBLE);
		String url = "http://203.0.113.36/hicampus/news/list?" + "newstypecode=" + type + "&start=" + startIndex + "&count=" + count;
		CustomJsonRequest newsRequest = new CustomJsonRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() { 
					@Override
					public void onResponse(JSONObject response)
					{
						AppUtils.dismissProgressDialog();
						
						try {
							String result = response.getString("result");
							if ("ok".equals(result))
							{
								ArrayList<NewsDetailInfo> list =  JSONTool.parseNewsList(response, type);
								for(NewsDetailInfo i : list )
								{
									// Only group, id, time and title are carried over into the new
									// objects that are appended.
									NewsDetailInfo temp = new NewsDetailInfo();
									temp.setNewGroup(i.getNewGroup());
									temp.setNewId(i.getNewId());
									temp.setNewTime(i.getNewTime());
									temp.setNewTitle(i.getNewTitle());
									mNewsList.add(temp);
								}
								// Checks the whole accumulated list, so an empty later page leaves
								// the earlier items shown.
								if(mNewsList.size() == 0)
								{
									mNewsListView.setVisibility(View.INVISIBLE);
									mError.setVisibility(View.VISIBLE);
									mError.setText("没有新闻");
								}
								else
								{
									mNewsListView.setVisibility(View.VISIBLE);
									mError.setVisibility(View.INVISIBLE);
								}
							}

							else
							{
								// A retry is offered only while nothing is listed; with items
								// already shown, a failure just ends with the handler hiding the
								// footer.
								if(mNewsList.size() == 0)
								{
									mNewsListView.setVisibility(View.INVISIBLE);
									mError.setVisibility(View.VISIBLE);
									mError.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The retry captures the same type, start and count,
											// so it repeats exactly the failed page.
											obtainNewsListFromServer(type, startIndex, count);
										}
									});
								}
								
							}
						} catch (JSONException e) {
							if(mNewsList.size() == 0)
							{
								mNewsListView.setVisibility(View.INVISIBLE);
								mError.setVisibility(View.VISIBLE);
								mError.setText("点击屏幕重新加载");
								mError.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										obtainNewsListFromServer(type, startIndex, count);
									}
								});
							}
						}
						// Sent after every branch, including a parse failure, so the footer is
						// always hidden and the adapter refreshed.
						mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
						AppUtils.dismissProgressDialog();
						
						mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
						if(mNewsList.size() == 0)
						{
							mNewsListView.setVisibility(View.INVISIBLE);
							mError.setVisibility(View.VISIBLE);
							mError.setText("点击屏幕，重新加载");
							mError.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									obtainNewsListFromServer(type, startIndex, count);
								}
							});
						}
					}
				});
		newsRequest.useCommonErrorHandling(this);
		// 新请求发出时取消本页尚未返回的请求，旧的结果不再加入列表
		AppUtils.getRequestQueue().cancelAll(this);
		// The tag is set after cancelAll, so the new request survives that call and is what the
		// next call's cancelAll matches.
		newsRequest.setTag(this);
		AppUtils.getRequestQueue().add(newsRequest);
	}
	/**
	 * Holds the type list plus a snapshot of mDbManager.query("news") that decides which rows show
	 * the notice_new marker.
	 */
	private class MenuListAdapter extends BaseAdapter {
		private List<NoticeInfo> mDatas;
		private List<NoticeInfo> mReadList;
		public void setData(List<NoticeInfo> data) {
			mDatas = data;
			// mReadList is reloaded on each setData; getCount stays 0 until this runs, so getView
			// never reads a null mReadList.
			mReadList = mDbManager.query("news");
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
			final MenuWrapper wrapper;
			if (convertView == null)
			{
				wrapper = new MenuWrapper();
				convertView = mInflater.inflate(R.layout.notice_menu_list_item, null);
				wrapper.icon = (ImageView) convertView.findViewById(R.id.icon);
				wrapper.title = (TextView) convertView.findViewById(R.id.title);
				wrapper.noticeLayout = convertView.findViewById(R.id.notice_item);
				wrapper.noticeNew = convertView.findViewById(R.id.notice_new);
				convertView.setTag(wrapper);
			}
			else
			{
				wrapper = (MenuWrapper) convertView.getTag();
			}
			// The layout is inflated without a parent, and each row's views are cached in a
			// MenuWrapper stored as the tag for reuse.
			wrapper.icon.setBackgroundResource(mNoticeIcon[position % 8]);
			final NoticeInfo info = mDatas.get(position);
			wrapper.title.setText(info.getTypeName());
			// Row 0 never shows the marker; a row without a match in mReadList, and row 0, have
			// their record removed through mDbManager.delete each time they are drawn.
			if (position != 0 && isNew(info))
			{
				wrapper.noticeNew.setVisibility(View.VISIBLE);
			}
			else
			{
				wrapper.noticeNew.setVisibility(View.INVISIBLE);
				mDbManager.delete(info);
			}
			
			// Rebound on every getView because a recycled view may now stand for another position
			// and NoticeInfo.
			wrapper.noticeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mNewsMenuListView.setItemChecked(position, true);
					wrapper.noticeNew.setVisibility(View.INVISIBLE);
					mDbManager.delete(info);
					mSlideMenu.toggle();
					// Clearing and pushing an empty copy removes the old type's items before the
					// new response arrives.
					mNewsList.clear();
					mNewsListAdapter.setDatas(mNewsList);
					mNewsListAdapter.notifyDataSetChanged();
					mReadList = mDbManager.query("news");
					// Passes the startIndex field, which stays 0, so the new type always starts
					// from its first page.
					obtainNewsListFromServer(info.getGroup(), startIndex, requestSize);
					mCurrentNewsGroup = info.getGroup();
					mCurrentGroupName = info.getTypeName();
				}
			});
			return convertView;
		}
		
		/**
		 * Returns true as soon as any record in mReadList has a group equal to info's group, and
		 * false for an empty list.
		 */
		private boolean isNew(NoticeInfo info)
		{
			for(NoticeInfo notice : mReadList)
			{
				if(notice.getGroup().equals(info.getGroup()))
				{
					return true;
				}
			}
			return false;
		}

	}
	
	/**
	 * View holder for menu rows, kept as the row's tag so findViewById runs once per inflated
	 * view.
	 */
	private class MenuWrapper {
		public ImageView icon;
		public TextView title;
		public View noticeLayout;
		public View noticeNew;
	}
	
	private class NoticeListAdapter extends BaseAdapter {
		private List<NewsDetailInfo> mList;

		public void setDatas(ArrayList<NewsDetailInfo> list) {
			// ArrayList.clone makes a shallow copy, so items appended to mNewsList later stay
			// invisible to the adapter until setDatas runs again.
			mList = (ArrayList<NewsDetailInfo>) list.clone();
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the news item; getView reads mList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeWrapper wrapper;
			if (convertView == null) {
				wrapper = new NoticeWrapper();
				convertView = mInflater.inflate(R.layout.news_list_item, null);
				wrapper.title = (TextView) convertView.findViewById(R.id.title);
				wrapper.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(wrapper);
			} else {
				wrapper = (NoticeWrapper) convertView.getTag();
			}
			final NewsDetailInfo news = mList.get(position);
			wrapper.title.setText(news.getNewTitle());
			wrapper.time.setText(news.getNewTime());
			// Opens NewsDetailActivity with the item's id and group as the "newid" and "newGroup"
			// extras.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NewsActivity.this, NewsDetailActivity.class);
					intent.putExtra("newid", news.getNewId());
					intent.putExtra("newGroup", news.getNewGroup());
					startActivity(intent);	
				}
			});

			return convertView;
		}
	
	}

	/**
	 * View holder for news rows, cached in the row's tag the same way as MenuWrapper.
	 */
	private class NoticeWrapper {
		public TextView title;
		public TextView time;
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
