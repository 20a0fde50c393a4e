/*
 * Shows a paged, searchable list of lost-item posts fetched from a server with Volley. A "mine"
 * tab filters by the stored user id and an "all" tab sends user id "0". Every fresh load (tab
 * switch, search action, OK return from the posting screen) clears mFoundList and requests from
 * offset 0. Scrolling the footer into view and stopping requests the next page, starting at the
 * current list size. Responses append copies of the parsed items to mFoundList and post a message
 * to mHandler, which hides the footer and gives the adapter a snapshot of the list.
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

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LostFragment extends Fragment{	
	/**
	 * Request code for the posting screen; it shares the value 1 with LOAD_DATE_FINISHED, but one
	 * is matched in onActivityResult and the other in mHandler, so they never meet.
	 */
	private static final int REQUEST_DEPLOY = 1;
	private static final int LOAD_DATE_FINISHED = 1;
	
	/**
	 * Stays 0 in this class, so every fresh load passes it; paging passes mFoundList.size()
	 * instead.
	 */
	private int startIndex = 0;
	private int requestSize = 20;
	
	private TextView mMine;
	private TextView mAll;
	private View mMineBottom;
	private View mAllBottom;
	private View[] mTabBottom;
	private TextView[] mTabTitle;
	/**
	 * Sent as the userId query parameter; selectTab sets it to the stored id for "mine" and to "0"
	 * for "all".
	 */
	private String mCurrentUserId = "0";
	private FoundLostAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * Holds the accumulated rows of the current query; the adapter only sees them after a
	 * LOAD_DATE_FINISHED message copies them over.
	 */
	private ArrayList<FoundLostInfo> mFoundList;

	private View mFootView;
	/**
	 * Position of the last visible row, counting the footer, as updated by onScroll.
	 */
	private int mLastNoticeItem;
	private ListView mListView;
	private TextView mErrorTv;
	private EditText mSearchKeyWordEt;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each response path, success, JSON failure or network error, sends this message, so
			// the footer is hidden after every request.
			switch(msg.what){
			case LOAD_DATE_FINISHED:
				mFootView.setVisibility(View.GONE);
				if(mAdapter != null){
					mAdapter.setDatas(mFoundList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lost, null);
		mInflater = inflater;
		mFoundList = new ArrayList<FoundLostInfo>();
		mSearchKeyWordEt = (EditText) rootView.findViewById(R.id.search_keyword);
		mSearchKeyWordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
		        // Only the keyboard's search action starts a query; returning true consumes it,
		        // and any other action is left to the default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {  
		            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		            if (imm.isActive()) {  
		                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  
		            }  
		            // A new keyword restarts paging, so old rows are dropped before fetching from
		            // offset 0.
		            mFoundList.clear();
		            mFootView.setVisibility(View.VISIBLE);
		            obtainDateFromServer(mCurrentUserId,mSearchKeyWordEt.getText().toString(),startIndex,requestSize);
		            result = true;
		        }     
		        return result;   
			}
		});
		
		mMine = (TextView) rootView.findViewById(R.id.mine);
		mAll = (TextView) rootView.findViewById(R.id.all);
		mTabTitle = new TextView[2];
		mTabTitle[0] = mMine;
		mTabTitle[1] = mAll;
		mMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});
		mAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});

		mMineBottom = rootView.findViewById(R.id.mine_bottom);
		mAllBottom = rootView.findViewById(R.id.all_bottom);
		mTabBottom = new View[2];
		mTabBottom[0] = mMineBottom;
		mTabBottom[1] = mAllBottom;
		
		mFootView = mInflater.inflate(R.layout.footer_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.lost_list);
		mErrorTv = (TextView) rootView.findViewById(R.id.error);
		// The footer sits after the last data row, at list position getCount(), which the scroll
		// check relies on.
		mListView.addFooterView(mFootView);
		mAdapter = new FoundLostAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With 20 rows the footer is position 20; if firstVisibleItem is 12 and 9 rows
				// show, mLastNoticeItem is 20, equal to getCount(), so the footer is shown and,
				// once scrolling stops, the page from offset 20 is requested.
				if (mLastNoticeItem == mAdapter.getCount()) {
					mFootView.setVisibility(View.VISIBLE);
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						obtainDateFromServer(mCurrentUserId,mSearchKeyWordEt.getText().toString(),
								mFoundList.size(), requestSize);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mLastNoticeItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		// Runs the first load, so it must stay after every view and array it touches (tab arrays,
		// footer, list, error text, search field) has been assigned.
		selectTab(0);
		
		View deploy = rootView.findViewById(R.id.deploy);
		deploy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();
				 intent.setClass(getActivity(), FoundLostDeployActivity.class);
				 intent.putExtra("TYPE", "lost");
		         startActivityForResult(intent,REQUEST_DEPLOY);
			}
		});
		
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
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		 if(resultCode==Activity.RESULT_OK){  
	            if (requestCode==REQUEST_DEPLOY){
	            	// A successful post reloads the current tab and keyword from the start so the
	            	// new entry can appear.
	            	mFoundList.clear();
	            	mFootView.setVisibility(View.VISIBLE);
		            obtainDateFromServer(mCurrentUserId,mSearchKeyWordEt.getText().toString(),startIndex,requestSize);
	            }
	        }  
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void obtainDateFromServer(String userId, String searchStr,int startIndex, int count) {
		// Starts from the list state; the callbacks switch to the error text if nothing comes
		// back.
		mListView.setVisibility(View.VISIBLE);
		mErrorTv.setVisibility(View.INVISIBLE);
		try {
			// Only the keyword is URL-encoded, as UTF-8, so spaces and non-ASCII text survive in
			// the query string.
			String url = "http://203.0.113.36/hicampus/lostfound/get?category=lost&userId=" + userId +
					"&startIndex="+ startIndex+"&count="+count+"&searchStr="+URLEncoder.encode(searchStr, "UTF-8");
			CustomJsonRequest req = new CustomJsonRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {					
						try {
							String result = response.getString("result");
							if ("ok".equals(result)) {															
								ArrayList<FoundLostInfo> list = JSONTool.parseLostFoundInfo(response);								
								for(FoundLostInfo foundLost:list){									
									// Each parsed item is copied through FoundLostInfo's copy
									// constructor before being appended after the rows already
									// loaded.
									FoundLostInfo temp = new FoundLostInfo(foundLost);
									mFoundList.add(temp);
								}
								// An "ok" reply that leaves the list empty, for example a search
								// with no hits on a fresh load, shows the fixed no-results text.
								if(mFoundList.size() == 0){
									mListView.setVisibility(View.INVISIBLE);
									mErrorTv.setVisibility(View.VISIBLE);
									mErrorTv.setText("没有相关信息");
								}
							} else {
								// A non-"ok" reply carries its message in errmsg, which error()
								// only shows if nothing is loaded yet.
								String error = response.getString("errmsg");
								error(error);
							}
						} catch (JSONException e) {
							error("数据获取失败");
						}
						mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mHandler.sendEmptyMessage(LOAD_DATE_FINISHED);
						error("数据获取失败");
					}
				});
			req.useCommonErrorHandling(getActivity());
			// 新请求发出时取消本页尚未返回的请求，旧的结果不再加入列表
			AppUtils.getRequestQueue().cancelAll(LostFragment.this);
			// The tag is set after cancelAll, so the cancel only reaches earlier requests and
			// never this one.
			req.setTag(LostFragment.this);
			AppUtils.getRequestQueue().add(req);
		} catch (UnsupportedEncodingException e) {
			//eat it;
		}
	}

	protected void error(String error) {
		// Rows already loaded stay visible when a later page fails; the error text only replaces
		// an empty list, and tapping it retries from offset 0.
		if(mFoundList.size()==0){
			mListView.setVisibility(View.INVISIBLE);
			mErrorTv.setVisibility(View.VISIBLE);
			mErrorTv.setText(error);
			mErrorTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					obtainDateFromServer(mCurrentUserId,mSearchKeyWordEt.getText().toString(),startIndex, requestSize);
				}
			});
		}
	}

	private void selectTab(int toPosition) {

		// Exactly two tabs; the selected one gets the selected colour on both title and underline,
		// the other keeps its underline but makes it invisible.
		for (int position = 0; position < 2; position++) {
			if (toPosition == position) {
				mTabTitle[position].setTextColor(getResources().getColor(R.color.tab_text_selected));
				mTabBottom[position].setBackgroundColor(getResources().getColor(R.color.tab_text_selected));
			} else {
				mTabTitle[position].setTextColor(getResources().getColor(R.color.tab_text_normal));
				// fully transparent white
				mTabBottom[position].setBackgroundColor(0x00FFFFFF);
			}
		}

		// Position 0 is the "mine" tab and reads the user id from shared preferences; any other
		// position queries with "0".
		if(toPosition == 0){
			mCurrentUserId = AppUtils.getSharedPreferencesManager().getUserId();
		}else{
			mCurrentUserId = "0";
		}
		mFoundList.clear();
    	mFootView.setVisibility(View.VISIBLE);
        obtainDateFromServer(mCurrentUserId,mSearchKeyWordEt.getText().toString(),startIndex,requestSize);
	}
	
	private class FoundLostAdapter extends BaseAdapter{

		private List<FoundLostInfo> mDatas;

		public void setDatas(ArrayList<FoundLostInfo> datas){
			// Keeps a shallow copy, so later appends to mFoundList don't change getCount() until
			// the next setDatas call and notifyDataSetChanged.
			mDatas = (ArrayList<FoundLostInfo>) datas.clone();
		}
		
		@Override
		public int getCount() {
			return mDatas != null ? mDatas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row object; rows are read through mDatas
			// in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemWrapper item;
	        // Recycled rows reuse the ItemWrapper stored in their tag, so findViewById runs once
	        // per inflated row.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.item_list_foundlost, null);
	            item = new ItemWrapper();
	            item.mThumbnail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
	            item.mTitle = (TextView) convertView.findViewById(R.id.title);
	            item.mAddress = (TextView) convertView.findViewById(R.id.address);
	            item.mDate = (TextView) convertView.findViewById(R.id.date);
	            convertView.setTag(item);
	        } else {
	            item = (ItemWrapper) convertView.getTag();
	        }

	        FoundLostInfo foundLost = mDatas.get(position);
	        item.mThumbnail.setDefaultImageResId(R.drawable.thumbnail_foundlost_default);
	        // Picks the first of the three image entries that differs from the fixed base string,
	        // falling back to the third without checking it; at least one entry must exist, and
	        // the second and third are read only when the ones before them match that string.
	        if(!"http://203.0.113.10/hicampus/".equals(foundLost.getImages().get(0))){
	        	item.mThumbnail.setImageUrl(foundLost.getImages().get(0),AppUtils.getImageLoader());
	        }else{
		        if(!"http://203.0.113.10/hicampus/".equals(foundLost.getImages().get(1))){
		        	item.mThumbnail.setImageUrl(foundLost.getImages().get(1), AppUtils.getImageLoader());
		        }else{
		        	item.mThumbnail.setImageUrl(foundLost.getImages().get(2), AppUtils.getImageLoader());
		        }
	        }
	        item.mTitle.setText(foundLost.getTitle());
	        item.mAddress.setText(foundLost.getEventPosition());
	        item.mDate.setText(foundLost.getEventDate());   
	        
	        final FoundLostInfo info = foundLost;
	        // The listener is set again on every bind so a recycled row opens the item it now
	        // shows, not the one it was created for.
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
			        intent.setClass(getActivity(), FoundLostDetail.class);
			        intent.putExtra("foundlost", info);
			        intent.putExtra("TYPE", "lost");
			        startActivity(intent);
				}
			});
				
	        return convertView;
		}
		
	}
	
	/**
	 * Holds the four child views of one row, stored as the row view's tag.
	 */
	private class ItemWrapper {
        public NetworkImageView mThumbnail;
        public TextView mTitle;
        public TextView mAddress;
        public TextView mDate;
    }
	
	
}
