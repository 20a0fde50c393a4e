/*
 * Shows a paged, searchable list of "found" posts from the server, switchable between the current
 * user's posts and everyone's. Every load goes through obtainDateFromServer: it cancels this
 * fragment's pending Volley requests, appends the parsed items to mFoundList, then posts
 * LOAD_DATE_FINISHED. The handler then hides the loading footer and gives the adapter a copy of
 * the list. Tab changes, searches and a successful return from the post screen clear the list and
 * reload from index 0, while scrolling to the footer requests the next page starting at the
 * current list size. Tapping a row opens the detail screen for that item.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FoundLostInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招领界面
 */
public class FoundFragment extends Fragment {
	/**
	 * Message code sent after each request completes, whether it succeeded or failed, to refresh
	 * the adapter.
	 */
	private static final int LOAD_DATE_FINISHED = 1;
	/**
	 * Request code for the post-a-found-item screen, checked in onActivityResult.
	 */
	private static final int REQUEST_FOUND_DEPLOY = 2;
	private ListView mListView;
	private FoundLostAdapter mAdapter;
	private LayoutInflater mInflater;
	private EditText mSearchKeyWordEt;
	private TextView mMine, mAll;
	private TextView[] mTabTitle;
	private View mMineBottom, mAllBottom;
	private View mFootView;
	private View[] mTabBottom;
	/**
	 * startIndex is only ever read, so every reload from scratch asks for the first 20 items;
	 * later pages use the list size instead.
	 */
	private int startIndex = 0, requestSize = 20;
	/**
	 * "0" requests all users' posts; selectTab replaces it with the stored user id for the first
	 * tab.
	 */
	private String mCurrentUserId = "0";
	/**
	 * Accumulates every page loaded since the last clear; the adapter sees it only through the
	 * copy taken in the handler.
	 */
	private ArrayList<FoundLostInfo> mFoundList;
	/**
	 * Position of the last visible row, footer included, updated on every scroll.
	 */
	private int mLastNoticeItem;
	private TextView mErrorTv;
	/**
	 * Single point where loaded data reaches the adapter. Because setDatas copies the list,
	 * clearing mFoundList does not empty the screen until the next LOAD_DATE_FINISHED arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATE_FINISHED:
				mFootView.setVisibility(View.GONE);
				if (mAdapter != null) {
					mAdapter.setDatas(mFoundList);
					mAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_found, null);
		mInflater = inflater;
		mFoundList = new ArrayList<FoundLostInfo>();

		mSearchKeyWordEt = (EditText) rootView.findViewById(R.id.search_keyword);
		// 根据关键字查询
		mSearchKeyWordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action runs a query; other actions return
						// false so default handling goes on.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// 隐藏软键盘
							InputMethodManager imm = (InputMethodManager) v
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							if (imm.isActive()) {
								imm.hideSoftInputFromWindow(
										v.getApplicationWindowToken(), 0);
							}
							// Clearing before the request makes the response start a fresh result
							// set instead of appending to the old rows.
							mFoundList.clear();
							mFootView.setVisibility(View.VISIBLE);
							obtainDateFromServer(mCurrentUserId, mSearchKeyWordEt
									.getText().toString(), startIndex,
									requestSize);
							return true;
						}
						return false;
					}
				});

		// 展示“我的”，同时使用当前用户的UserId请求数据
		mMine = (TextView) rootView.findViewById(R.id.mine);

		// 展示“所有”，同时使用默认userId：0来请求数据
		mAll = (TextView) rootView.findViewById(R.id.all);

		mErrorTv = (TextView) rootView.findViewById(R.id.error);

		// 标签集合
		mTabTitle = new TextView[2];
		mTabTitle[0] = mMine;
		mTabTitle[1] = mAll;

		mMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(0);
			}
		});

		mAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(1);
			}
		});

		mMineBottom = rootView.findViewById(R.id.mine_bottom);
		mAllBottom = rootView.findViewById(R.id.all_bottom);

		mTabBottom = new View[2];
		mTabBottom[0] = mMineBottom;
		mTabBottom[1] = mAllBottom;

		mFootView = mInflater.inflate(R.layout.footer_load_more, null);

		// 招领列表
		mListView = (ListView) rootView.findViewById(R.id.found_list);
		// The footer is added before setAdapter; older Android versions require addFooterView to
		// come first.
		mListView.addFooterView(mFootView);
		mAdapter = new FoundLostAdapter();

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mLastNoticeItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// ListView places the footer right after the adapter's rows, so its position
				// equals getCount. For example, with 20 rows loaded the footer is position 20, and
				// reaching it while scrolling stops requests 20 more starting at index 20.
				if (mLastNoticeItem == mAdapter.getCount()) {
					mFootView.setVisibility(View.VISIBLE);
					if (scrollState == SCROLL_STATE_IDLE) {
						obtainDateFromServer(mCurrentUserId, mSearchKeyWordEt
								.getText().toString(), mFoundList.size(),
								requestSize);
					}
				}
			}
		});

		// Runs after the footer, list and error views exist, because selectTab and the load it
		// starts touch all of them.
		selectTab(0);

		// 发布招领按钮
		View deploy = rootView.findViewById(R.id.deploy);
		deploy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FoundLostDeployActivity.class);
				intent.putExtra("TYPE", "found");
				startActivityForResult(intent, REQUEST_FOUND_DEPLOY);
			}
		});
		
		//返回按钮
		View back = rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful post triggers a reload, from the first page with the current tab and
		// search text.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_FOUND_DEPLOY) {
				mFoundList.clear();
				mFootView.setVisibility(View.VISIBLE);
				obtainDateFromServer(mCurrentUserId, mSearchKeyWordEt.getText()
						.toString(), startIndex, requestSize);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 从服务器上得到数据
	 * @param userId
	 * @param searchkey  查找的关键字
	 * @param startIndex 开始索引值
	 * @param count      本次请求的数量
	 */
	protected void obtainDateFromServer(final String userId,
			String searchkey, final int startIndex, final int count) {
		mListView.setVisibility(View.VISIBLE);
		mErrorTv.setVisibility(View.INVISIBLE);
		try {

			// The search text is URL-encoded as UTF-8; the other parameters are numbers or the
			// user id.
			String url = "http://203.0.113.10/hicampus/lostfound/get?category="
					+ "found" + "&userId=" + userId
					+ "&startIndex=" + startIndex + "&count=" + count
					+ "&searchStr="
					+ URLEncoder.encode(searchkey, "UTF-8");// 查找的keyword

			CustomJsonRequest request = new CustomJsonRequest(
					Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							try {
								String result = response.getString("result");
								if ("ok".equals(result)) {
									ArrayList<FoundLostInfo> list = JSONTool
											.parseLostFoundInfo(response);
									// Each parsed item is copied with the copy constructor before
									// it is appended.
									for (FoundLostInfo temp : list) {
										FoundLostInfo info = new FoundLostInfo(
												temp);
										mFoundList.add(info);
									}
									// An empty result with an empty list shows a "no related info"
									// message; when earlier pages exist, an empty page leaves them
									// visible.
									if (mFoundList.size() == 0) {
										mListView.setVisibility(View.INVISIBLE);
										mErrorTv.setVisibility(View.VISIBLE);
										mErrorTv.setText("没有相关信息");
									}
								} else {
									error(response.getString("errmsg"));
								}
							} catch (JSONException e) {
								error("数据获取失败");
							}
							// Sent on every path through onResponse, so the footer is hidden after
							// each reply.
							mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
							error("数据获取失败");
						}
					});
			request.useCommonErrorHandling(getActivity());
			// 新请求发出时取消本页尚未返回的请求，旧的结果不再加入列表
			AppUtils.getRequestQueue().cancelAll(FoundFragment.this);
			request.setTag(FoundFragment.this);
			AppUtils.getRequestQueue().add(request);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so encode does not throw here
			// in practice.
			e.printStackTrace();
		}
	}
	
	/**
	 * 弹出错误的原因
	 * @param error
	 */
	private void error(String error) {
		// Errors replace the list only when nothing is loaded yet; a failed load-more leaves the
		// existing rows on screen. Clicking the message retries from index 0 with the current tab
		// and search text.
		if (mFoundList.size() == 0) {
			mListView.setVisibility(View.INVISIBLE);
			mErrorTv.setVisibility(View.VISIBLE);
			mErrorTv.setText(error);
			mErrorTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					obtainDateFromServer(mCurrentUserId,
							mSearchKeyWordEt.getText().toString(), startIndex,
							requestSize);
				}
			});
		}
	}
	
	/**
	 * 点击不同按钮选择相应的展示内容
	 */
	private void selectTab(int index) {
		// Both arrays index the tabs as 0 ("mine") and 1 ("all"). The selected tab gets the
		// highlight colour on its title and underline; the other gets the normal title colour and
		// an underline with alpha 0, which is fully transparent.
		for (int i = 0; i < 2; ++i) {
			if (index == i) {
				mTabTitle[i].setTextColor(getResources().getColor(
						R.color.tab_text_selected));
				mTabBottom[i].setBackgroundColor(getResources().getColor(
						R.color.tab_text_selected));
			} else {
				mTabTitle[i].setTextColor(getResources().getColor(
						R.color.tab_text_normal));
				mTabBottom[i].setBackgroundColor(0x00FFFFFF);
			}
		}
		if (index == 0) {
			mCurrentUserId = AppUtils.getSharedPreferencesManager().getUserId();
		} else {
			mCurrentUserId = "0";
		}
		mFoundList.clear();
		mFootView.setVisibility(View.VISIBLE);

		obtainDateFromServer(mCurrentUserId, mSearchKeyWordEt.getText()
				.toString(), startIndex, requestSize);
	}

	/**
	 * ListView中item的信息
	 */
	private class ItemWrapper {
		public NetworkImageView mThumbnail;
		public TextView mTitle;
		public TextView mAddress;
		public TextView mDate;
	}

	/**
	 * ListView所用的适配器
	 */
	private class FoundLostAdapter extends BaseAdapter {
		private List<FoundLostInfo> mDatas;

		public void setDatas(ArrayList<FoundLostInfo> list) {
			// Keeps a shallow copy, so later clears or appends on mFoundList do not change what
			// the ListView shows until the next setDatas.
			mDatas = (ArrayList<FoundLostInfo>) list.clone();
		}

		@Override
		public int getCount() {
			return mDatas == null ? 0 : mDatas.size();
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
			ItemWrapper wrapper;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_foundlost, null);
				wrapper = new ItemWrapper();
				wrapper.mThumbnail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
				wrapper.mTitle = (TextView) convertView.findViewById(R.id.title);
				wrapper.mAddress = (TextView) convertView.findViewById(R.id.address);
				wrapper.mDate = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(wrapper);
			} else {
				wrapper = (ItemWrapper) convertView.getTag();
			}

			// The thumbnail uses the first of image entries 0 and 1 that differs from the bare
			// server base prefix. If both equal it, entry 2 is used as it stands. Entries 1 and 2
			// are read only when needed, but the list must hold that many.
			final FoundLostInfo info = mDatas.get(position);
			// The default image is shown until the network image arrives.
			wrapper.mThumbnail.setDefaultImageResId(R.drawable.thumbnail_foundlost_default);
			if (!"http://203.0.113.10/hicampus/".equals(info.getImages().get(0))) {
				wrapper.mThumbnail.setImageUrl(info.getImages().get(0),
						AppUtils.getImageLoader());
			} else if(!"http://203.0.113.10/hicampus/".equals(info.getImages().get(1))){
				wrapper.mThumbnail.setImageUrl(info.getImages().get(1),AppUtils.getImageLoader());
			}else{
				wrapper.mThumbnail.setImageUrl(info.getImages().get(2),AppUtils.getImageLoader());
			}
			wrapper.mTitle.setText(info.getTitle());
			wrapper.mAddress.setText(info.getEventPosition());
			wrapper.mDate.setText(info.getEventDate());

			// The listener is set on every bind, so a recycled row opens the item it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), FoundLostDetail.class);
					intent.putExtra("foundlost", info);
					intent.putExtra("TYPE", "found");
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	
}
