/*
 * Shows system notices fetched from a server in pages of requestSize, adding each page to
 * mNoticeList and loading more when the list is scrolled to its footer and comes to rest. Requests
 * go through the shared Volley queue from AppUtils, tagged with this activity so that a new
 * request cancels one still pending. The success and failure callbacks both post
 * LOAD_DATE_FINISHED to mHandler, which hides the footer and gives the adapter a copy of the
 * collected list. While nothing has loaded, an error replaces the list with a message that retries
 * when tapped; tapping a row opens NoticeDetailActivity with that notice.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.SystemNoticeInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNoticeActivity extends Activity {
	private ListView mNoticeListView;
	private NoticeListAdapter mNoticeListAdapter;
	private ArrayList<SystemNoticeInfo> mNoticeList;
	
	private LayoutInflater mInflater;
	private TextView mErrorTv;
	
	private static final int LOAD_DATE_FINISHED = 1;
	private int mLastNoticeItem;
	private int startIndex = 0;
	private int requestSize = 20;

	private View mFootView;
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_DATE_FINISHED:
				mFootView.setVisibility(View.INVISIBLE);
				if (mNoticeListAdapter != null) {
					// The adapter gets a snapshot of the list, so rows change only when this
					// message is handled.
					mNoticeListAdapter.setDatas(mNoticeList);
					mNoticeListAdapter.notifyDataSetChanged();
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
		setContentView(R.layout.activity_system_notice);
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		mNoticeList = new ArrayList<SystemNoticeInfo>();
		
		mNoticeListView = (ListView) findViewById(R.id.notice_list);
		mErrorTv = (TextView) findViewById(R.id.error);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFootView = mInflater.inflate(R.layout.footer_load_more, null);
		
		mNoticeListView.addFooterView(mFootView);
		
		mNoticeListAdapter = new NoticeListAdapter();
		mNoticeListView.setAdapter(mNoticeListAdapter);
		
		mNoticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The index of the last visible row, counting data rows and the footer alike.
				mLastNoticeItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits right after the data rows, so its position equals the adapter
				// count. For example, with 20 notices the footer is at 20; when it is the last
				// visible row and scrolling goes idle, the next page is requested from start 20.
				if (mLastNoticeItem == mNoticeListAdapter.getCount()) {
					mFootView.setVisibility(View.VISIBLE);
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						obtainNoticeListFromServer(mLastNoticeItem, requestSize);
					}
				}
			}
		});
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemNoticeActivity.this.finish();
			}
		});
		
		// 请求服务器上的数据
		obtainNoticeListFromServer(0, requestSize);
	}

	protected void obtainNoticeListFromServer(final int startIndex, int requestSize) {
		mNoticeListView.setVisibility(View.VISIBLE);
		mErrorTv.setVisibility(View.INVISIBLE);
		
		String url = "http://203.0.113.10/hicampus/messges?start=" + startIndex + "&row=" + requestSize;
		
		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");

					// Any result other than "ok" is handled as a failure.
					if ("ok".equals(result)) {
						packDate(response);
					} else {
						error("点击屏幕，重新加载");
					}

				} catch (JSONException e) {
					error("点击屏幕，重新加载");
					e.printStackTrace();
				}
				
				// Sent after success and failure alike, so the footer is hidden and the adapter
				// refreshed either way.
				mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
				if(error instanceof NoConnectionError) {
					error("网络连接错误");
				} else {
					error("点击屏幕，重新加载");
				}
			}
		});
		request.useCommonErrorHandling(this);
		// 新请求发出时取消本页尚未返回的请求，旧的结果不再加入列表
		AppUtils.getRequestQueue().cancelAll(this);
		request.setTag(this);
		AppUtils.getRequestQueue().add(request);
	}

	protected void packDate(JSONObject response) throws JSONException {
		// A missing field throws, and onResponse catches it; notices parsed before that point stay
		// in the list.
		JSONArray list = response.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			SystemNoticeInfo info = new SystemNoticeInfo();
			info.setMsgContent(obj.getString("msgContent"));
			info.setMsgId(obj.getString("msgId"));
			info.setMsgDate(obj.getLong("msgDate"));
			info.setMsgTitle(obj.getString("msgTitle"));
			mNoticeList.add(info);
		}
		// This happens only when the list is still empty after appending, that is, when the first
		// page holds no entries.
		if(mNoticeList.size() == 0) {
			mNoticeListView.setVisibility(View.INVISIBLE);
			mErrorTv.setVisibility(View.VISIBLE);
			mErrorTv.setText("没有通知");
		}
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void error(String error){
		// Once any notices are shown, an error leaves the list unchanged and shows no message.
		if(mNoticeList.size() == 0) {
			mNoticeListView.setVisibility(View.INVISIBLE);
			mErrorTv.setVisibility(View.VISIBLE);
			mErrorTv.setText(error);
			mErrorTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					obtainNoticeListFromServer(mLastNoticeItem, requestSize);
				}
			});
		} 
	}
	
	private class NoticeListAdapter extends BaseAdapter {

		private List<SystemNoticeInfo> mList;

		public void setDatas(ArrayList<SystemNoticeInfo> list) {
			// A shallow copy, so later appends in packDate don't reach the adapter until the next
			// LOAD_DATE_FINISHED.
			mList = (ArrayList<SystemNoticeInfo>) list.clone();
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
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
			NoticeWrapper wrapper;
			if (convertView == null) {
				wrapper = new NoticeWrapper();
				convertView = mInflater.inflate(R.layout.notice_list_item, null);
				wrapper.title = (TextView) convertView.findViewById(R.id.title);
				wrapper.content = (TextView) convertView.findViewById(R.id.content);
				wrapper.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(wrapper);
			} else {
				wrapper = (NoticeWrapper) convertView.getTag();
			}
			final SystemNoticeInfo notice = mList.get(position);
			wrapper.title.setText(notice.getMsgTitle());
			wrapper.content.setText(notice.getMsgContent());
			// The long timestamp is passed directly to the shared date formatter.
			wrapper.date.setText(AppUtils.getSimpleDateFormat().format(notice.getMsgDate()));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SystemNoticeActivity.this, NoticeDetailActivity.class);
					intent.putExtra("isSystemNotice", true);
					intent.putExtra("info", notice);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}

	private class NoticeWrapper {
		public TextView title;
		public TextView content;
		public TextView date;
	}
}
