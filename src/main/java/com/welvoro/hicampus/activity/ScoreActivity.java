/*
 * Shows a student's scores in two tabs, current term (index 0) and all terms (index 1), backed by
 * one ListView and one adapter. selectTab records the mode, recolours the tabs, and either shows a
 * cached list or clears the list and starts a server fetch. obtainScoreFromServer sends a GET
 * request through the shared request queue with a listener for the chosen tab. Each listener
 * stores its list and sets the list and message views, but hands the list to the adapter only if
 * its tab is still selected. On a failure, tapping the message calls selectTab again, which
 * fetches again while the cache is still null.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.ScoreInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity extends Activity {

	private LayoutInflater mInflater;
	private ListView mScoreListView;
	private TextView mTerm;
	private TextView mAll;
	private TextView[] mTabTitle;
	private View[] mTabBottom;
	private View mTermBottom;
	private View mAllBottom;
	private ScoreAdapter mAdapter;
	
	private TextView mErrorTextView;

	/**
	 * Index of the selected tab, 0 for current term and 1 for all terms; listeners compare it so a
	 * late response for the other tab does not replace the rows shown.
	 */
	private int mCurrentMode;

	/**
	 * Null means not yet fetched, so selectTab requests it; an empty list means fetched with no
	 * scores. The two lists stay cached, so switching tabs later reuses them without a new
	 * request.
	 */
	private List<ScoreInfo> mTermScore;
	private List<ScoreInfo> mAllScore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_score);
		// The adapter inflates rows with this inflater, so it must be set before the list can draw
		// any row.
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new ScoreAdapter();
		mScoreListView = (ListView)findViewById(R.id.score_list);
		mScoreListView.setAdapter(mAdapter);
		// initView ends with selectTab(0), which starts the first fetch, so the adapter and list
		// view must already be set up.
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		mTerm = (TextView)findViewById(R.id.term);
		mAll = (TextView)findViewById(R.id.all);
		mErrorTextView = (TextView)findViewById(R.id.error_message);

		// Both arrays are indexed by tab number and must stay in the same order as the selectTab
		// arguments: 0 is the term tab, 1 is the all tab.
		mTabTitle = new TextView[2];
		mTabTitle[0] = mTerm;
		mTabTitle[1] = mAll;

		mTerm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});

		mAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});

		mTermBottom = findViewById(R.id.term_bottom);
		mAllBottom = findViewById(R.id.all_bottom);
		mTabBottom = new View[2];
		mTabBottom[0] = mTermBottom;
		mTabBottom[1] = mAllBottom;
		
		selectTab(0);
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void selectTab(int index) {
		mCurrentMode = index;
		// The loop bound 2 matches the array length; adding a tab means changing both the arrays
		// and this bound.
		for (int i = 0; i < 2; i++) {
			if (index == i) {
				mTabTitle[i].setTextColor(getResources().getColor(
						R.color.tab_text_selected));
				mTabBottom[i].setBackgroundColor(getResources().getColor(
						R.color.tab_text_selected));
			} else {
				mTabTitle[i].setTextColor(getResources().getColor(
						R.color.tab_text_normal));
				/* 透明白色 */
				mTabBottom[i].setBackgroundColor(0x00FFFFFF);
			}
		}
		
		if (index == 0) {
			if (mTermScore == null) {
				// Clears the rows at once so the other tab's scores are not left on screen while
				// this fetch is in progress.
				mAdapter.setDatas(null);
				mAdapter.notifyDataSetChanged();
				/* 从服务器获取数据 */
				obtainScoreFromServer(true);
			} else {
				if (mTermScore.size() == 0) {
					mScoreListView.setVisibility(View.INVISIBLE);
					mErrorTextView.setVisibility(View.VISIBLE);
					mErrorTextView.setText("没有成绩信息");
					// Removes any reload handler left by an earlier failure, so tapping the
					// no-scores message does nothing.
					mErrorTextView.setOnClickListener(null);
				} else {
					mScoreListView.setVisibility(View.VISIBLE);
					mErrorTextView.setVisibility(View.INVISIBLE);
					mAdapter.setDatas(mTermScore);
					mAdapter.notifyDataSetChanged();
				}
			}
		} else {
			if (mAllScore == null) {
				mScoreListView.setVisibility(View.VISIBLE);
				mErrorTextView.setVisibility(View.INVISIBLE);	
				mAdapter.setDatas(null);
				mAdapter.notifyDataSetChanged();
				/* 从服务器获取数据 */
				obtainScoreFromServer(false);
			} else {
				if (mAllScore.size() == 0) {
					mScoreListView.setVisibility(View.INVISIBLE);
					mErrorTextView.setVisibility(View.VISIBLE);
					mErrorTextView.setText("没有成绩信息");
					mErrorTextView.setOnClickListener(null);
				} else {
					mScoreListView.setVisibility(View.VISIBLE);
					mErrorTextView.setVisibility(View.INVISIBLE);
					mAdapter.setDatas(mAllScore);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class AllScoreListener implements Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			AppUtils.dismissProgressDialog();
			try {
				// getString throws JSONException if the key is missing, which sends control to the
				// reload branch below.
				String result = response.getString("result");
				if ("ok".equals(result)) {
					mAllScore = JSONTool.parseScoreInfo(response, false);
					// Visibility changes here whatever tab is selected, while the adapter changes
					// only under the mode check below.
					if (mAllScore.size() == 0) {
						mScoreListView.setVisibility(View.INVISIBLE);
						mErrorTextView.setVisibility(View.VISIBLE);
						mErrorTextView.setText("没有成绩信息");
						mErrorTextView.setOnClickListener(null);
					} else {
						mScoreListView.setVisibility(View.VISIBLE);
						mErrorTextView.setVisibility(View.INVISIBLE);
					}

					if (mCurrentMode == 1) {
						mAdapter.setDatas(mAllScore);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					showToast(response.getString("errmsg"));
					mScoreListView.setVisibility(View.INVISIBLE);
					mErrorTextView.setVisibility(View.VISIBLE);
					mErrorTextView.setText(response.getString("errmsg"));
					mErrorTextView.setOnClickListener(null);
				}
			} catch (JSONException e) {
				showToast("成绩获取失败");
				// Clears the rows only if this tab is showing, so the other tab's loaded rows are
				// not wiped.
				if (mCurrentMode == 1) {
					mAdapter.setDatas(null);
					mAdapter.notifyDataSetChanged();
				}
				mScoreListView.setVisibility(View.INVISIBLE);
				mErrorTextView.setVisibility(View.VISIBLE);
				mErrorTextView.setText("点击屏幕，重新加载");
				// Tapping reloads whichever tab is selected when tapped, which may differ from the
				// tab whose request failed.
				mErrorTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectTab(mCurrentMode);
					}
				});
			}
		}

	}

	private class CurrentTermScoreListener implements Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			AppUtils.dismissProgressDialog();
			try {
				String result = response.getString("result");
				if ("ok".equals(result)) {
					mTermScore = JSONTool.parseScoreInfo(response, true);
					if (mTermScore.size() == 0) {
						mScoreListView.setVisibility(View.INVISIBLE);
						mErrorTextView.setVisibility(View.VISIBLE);
						mErrorTextView.setText("没有成绩信息");
						mErrorTextView.setOnClickListener(null);
					} else {
						mScoreListView.setVisibility(View.VISIBLE);
						mErrorTextView.setVisibility(View.INVISIBLE);
					}

					if (mCurrentMode == 0) {
						mAdapter.setDatas(mTermScore);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					showToast(response.getString("errmsg"));
					mScoreListView.setVisibility(View.INVISIBLE);
					mErrorTextView.setVisibility(View.VISIBLE);
					mErrorTextView.setText(response.getString("errmsg"));
					mErrorTextView.setOnClickListener(null);
				}
			} catch (JSONException e) {
				showToast("成绩获取失败");
				if (mCurrentMode == 0) {
					mAdapter.setDatas(null);
					mAdapter.notifyDataSetChanged();
				}
				mScoreListView.setVisibility(View.INVISIBLE);
				mErrorTextView.setVisibility(View.VISIBLE);
				mErrorTextView.setText("点击屏幕，重新加载");
				mErrorTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectTab(mCurrentMode);
					}
				});
			}
		}

	}

	private void obtainScoreFromServer(boolean isCurrent) {
		// Each listener path, success or error, dismisses this dialog first.
		AppUtils.showProgressDialog(this, true);

		String url = null;
		Listener<JSONObject> listener = null;
		// true picks the current-term endpoint and listener; false picks all terms. Both add the
		// stored user id as a query parameter.
		if (isCurrent) {
			url = "http://203.0.113.1/hicampus/cj/latestcj?userId=" + AppUtils.getSharedPreferencesManager().getUserId();
			listener = new CurrentTermScoreListener();
		} else {
			url = "http://203.0.113.1/hicampus/cj/allcj?userId=" + AppUtils.getSharedPreferencesManager().getUserId();
			listener = new AllScoreListener();
		}
		CustomJsonRequest request = new CustomJsonRequest(
				Method.GET, url, null, listener, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils.dismissProgressDialog();
						// A NoConnectionError gets a network toast; any other Volley error gets
						// the general failure toast. Both then show the tap-to-reload message.
						if (error instanceof NoConnectionError) {
							showToast("网络连接错误");
						} else {
							showToast("成绩获取失败");
						}
						mScoreListView.setVisibility(View.INVISIBLE);
						mErrorTextView.setVisibility(View.VISIBLE);
						mErrorTextView.setText("点击屏幕，重新加载");
						mErrorTextView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								selectTab(mCurrentMode);
							}
						});
					}
				});

		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * Holds the row's views in the row tag, so recycled rows skip findViewById.
	 */
	private class ViewWrapper {
		public TextView mNameTv;
		public TextView mScoreTv;
		public TextView mTermTv;
	}

	private class ScoreAdapter extends BaseAdapter {

		private List<ScoreInfo> mScores;
		/**
		 * Never read in the shown code.
		 */
		private String mCurrentTerm = "";

		public void setDatas(List<ScoreInfo> datas) {
			mScores = datas;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, which is how setDatas(null) empties the list.
			return mScores != null ? mScores.size() : 0;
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
			ViewWrapper wrapper = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.score_list_item, null);
				wrapper = new ViewWrapper();
				wrapper.mNameTv = (TextView) convertView
						.findViewById(R.id.course_name);
				wrapper.mScoreTv = (TextView) convertView
						.findViewById(R.id.course_score);
				wrapper.mTermTv = (TextView) convertView.findViewById(R.id.term);
				convertView.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) convertView.getTag();
			}
			ScoreInfo scoreItem = mScores.get(position);
			wrapper.mNameTv.setText(scoreItem.getCourseName());
			wrapper.mScoreTv.setText(scoreItem.getScore());
			wrapper.mScoreTv.setBackgroundResource(score2Color(scoreItem
					.getScore()));
			// A term header is shown on the first row and wherever the term differs from the row
			// above. Runs of equal terms share one header, so the list must arrive grouped by term
			// or a term will show more than once.
			if (position == 0) {
				wrapper.mTermTv.setVisibility(View.VISIBLE);
				wrapper.mTermTv.setText(scoreItem.getTerm());
			} else {
				ScoreInfo prevScore = mScores.get(position - 1);
				// Sets visibility on each call because rows are recycled; a reused row may still
				// show a header from its earlier position.
				if (scoreItem.getTerm().equals(prevScore.getTerm())) {
					wrapper.mTermTv.setVisibility(View.GONE);
				} else {
					wrapper.mTermTv.setVisibility(View.VISIBLE);
					wrapper.mTermTv.setText(scoreItem.getTerm());
				}
			}
			return convertView;
		}

		private int score2Color(String scoreText) {
			float score = 0.0f;
			// Empty or null text counts as 0 and gets the fail drawable.
			if (TextUtils.isEmpty(scoreText)) {
				score = 0.0f;
			} else {
				try {
					// Numeric text is used as is. Text that is not a number is mapped by grade:
					// leading 不 gives 0, 优秀 or 良好 gives 80, 中等 gives 70, anything else gives 60.
					// So "85" and "良好" both return score_perfect, "中等" returns score_good, and an
					// unknown word returns score_pass.
					score = Float.parseFloat(scoreText);
				} catch (NumberFormatException e) {
					/* 等级制成绩（优秀、良好、中等、及格或合格、不及格或不合格）取其对应分数段 */
					score = scoreText.startsWith("不") ? 0 : scoreText.matches("优秀|良好") ? 80 : "中等".equals(scoreText) ? 70 : 60;
				}
			}
			// Bands: below 60 fail, 60 to under 70 pass, 70 to under 80 good, 80 and above
			// perfect; for example 69.5 gives pass and 80 gives perfect.
			if (score < 60) {
				return R.drawable.score_fail;
			} else if (score >= 60 && score < 70) {
				return R.drawable.score_pass;
			} else if (score >= 70 && score < 80) {
				return R.drawable.score_good;
			} else {
				return R.drawable.score_perfect;
			}
		}

	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
