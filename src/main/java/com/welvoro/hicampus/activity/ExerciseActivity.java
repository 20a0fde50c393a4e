/*
 * Fetches the signed-in user's morning exercise records for the current term and shows them as one
 * row per month, with a grid of day numbers in each row. initView builds the views and at once
 * sends a Volley GET. The success callback fills the term and count labels and passes the "detail"
 * array to packData. packData sorts the timestamps, groups them by month into ExerciseInfo objects
 * and feeds ExerciseListAdapter, whose rows each build an ExerciseGridAdapter for that month's
 * days. A server error message, malformed JSON or a network failure hides the list and shows text
 * instead.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.ExerciseInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示早操记录
 */
public class ExerciseActivity extends Activity {
	private TextView mTermTv, mCountTv;
	private ListView mListView;
	private float mDensity;
	private ExerciseListAdapter mExerciseListAdapter;
	private TextView mErrorTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_exercise);
		
		mDensity = getResources().getDisplayMetrics().density;
		
		// initView also starts the network request, so the layout must already be set at this
		// point or findViewById would return null.
		initView();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		View back = findViewById(R.id.back);
		mErrorTv=(TextView)findViewById(R.id.error_message);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mTermTv = (TextView) findViewById(R.id.term);
		mCountTv = (TextView) findViewById(R.id.count);
		mListView = (ListView) findViewById(R.id.exercise_list);
		mExerciseListAdapter = new ExerciseListAdapter(this);
		mListView.setAdapter(mExerciseListAdapter);
		
		obtainDataFromServer();
	}
	
	/**
	 * 从服务器得到数据
	 */
	private void obtainDataFromServer() {
		// Each load starts with the list visible and the error text hidden; the callbacks below
		// switch them back on failure.
		mErrorTv.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.VISIBLE);
		AppUtils.showProgressDialog(ExerciseActivity.this, true);
		String url = "http://203.0.113.10/hicampus/kwcjs?userId="
				+ AppUtils.getSharedPreferencesManager().getUserId();
		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						// The progress dialog is dismissed first in both callbacks, whatever the
						// outcome.
						AppUtils.dismissProgressDialog();
						try {
							// getString and getJSONArray throw JSONException when a key is
							// missing, so a response lacking "result", "xueqi", "detail" or
							// "errmsg" falls into the catch block below.
							String result = response.getString("result");
							if ("ok".equals(result)) {
								String term = response.getString("xueqi");
								mTermTv.setText("学期：" + term);
								JSONArray detail = response
										.getJSONArray("detail");
								packData(detail);
								// The count shown is the raw array length, set even when packData
								// returns early on a bad entry.
								mCountTv.setText(detail.length() + "次");
							} else {
								showToast(response.getString("errmsg"));
								mErrorTv.setVisibility(View.VISIBLE);
								mErrorTv.setText(response.getString("errmsg"));
								mListView.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							showToast("早操查询失败!");
							mErrorTv.setVisibility(View.VISIBLE);
							mErrorTv.setText("早操查询失败!");
							mListView.setVisibility(View.INVISIBLE);
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						AppUtils.dismissProgressDialog();
						showToast("早操查询失败!");
						mErrorTv.setVisibility(View.VISIBLE);
						mErrorTv.setText("早操查询失败!");
						mListView.setVisibility(View.INVISIBLE);
					}
				});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * 把数据组合为本地定义好的，适合ExerciseListAdapter的形式
	 * @param detail
	 */
	protected void packData(JSONArray detail) {
		// Collects each entry's "date" as epoch milliseconds. The first entry without a readable
		// long date makes the method return before the adapter is touched, so the list keeps what
		// it showed before.
		List<Long> dates = new ArrayList<Long>();
		int i = 0;
		for (; i < detail.length(); i++) {
			try {
				long date = detail.getJSONObject(i).getLong("date");
				dates.add(date);
			} catch (JSONException e) {
				return;
			}
		}
		//根据时间排序
		Collections.sort(dates, new Comparator<Long>() {
			@Override
			public int compare(Long arg0, Long arg1) {
				// Ascending order, oldest first. Equal timestamps stay as separate entries, so a
				// duplicate date puts the same day number twice in a grid.
				return arg0 > arg1 ? 1 : arg0 < arg1 ? -1 : 0;
			}
		});
		List<ExerciseInfo> exerciseInfos = new ArrayList<ExerciseInfo>();
		// Because the dates are sorted, entries of one month sit next to each other and only the
		// last group needs checking. For example, stamps on March 3, March 10 and April 2 give two
		// ExerciseInfo objects: month 2 with days [3, 10] and month 3 with [2], since Calendar
		// months are zero-based.
		for (i = 0; i < dates.size(); i++) {
			// Calendar.getInstance uses the device's default time zone, so the month and day shown
			// follow the phone's zone.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dates.get(i));
			if (i == 0) {
				ExerciseInfo info = new ExerciseInfo();
				info.setMonth(calendar.get(Calendar.MONTH));
				info.getDetail().add(calendar.get(Calendar.DAY_OF_MONTH));
				exerciseInfos.add(info);
			} else {
				ExerciseInfo lastInfo = exerciseInfos
						.get(exerciseInfos.size() - 1);
				// Only the month number is compared, not the year.
				if (calendar.get(Calendar.MONTH) == lastInfo.getMonth()) {
					lastInfo.getDetail()
							.add(calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					ExerciseInfo newinfo = new ExerciseInfo();
					newinfo.setMonth(calendar.get(Calendar.MONTH));
					newinfo.getDetail().add(
							calendar.get(Calendar.DAY_OF_MONTH));
					exerciseInfos.add(newinfo);
				}
			}
		}
		// An empty array produces an empty list, and the ListView shows no rows.
		mExerciseListAdapter.setDatas(exerciseInfos);
		mExerciseListAdapter.notifyDataSetChanged();
	}

	/**
	 * 弹出吐司消息
	 * @param s
	 */
	private void showToast(String s) {
		Toast.makeText(ExerciseActivity.this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 子条目用到的GridView所用的适配器
	 */
	private class ExerciseGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<Integer> mDatas;

		public void setData(List<Integer> datas) {
			mDatas = datas;
		}

		public ExerciseGridAdapter(Context ctx) {
			mContext = ctx;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Count is zero until setData supplies a list.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textview;
			// Recycled cells keep their TextView in the view tag, so only new cells are inflated
			// and styled; reused ones just get new text.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.exercise_grid_item, null);
				textview=(TextView)convertView.findViewById(R.id.content);
				textview.setBackgroundResource(R.drawable.bg_exercise_day);
				convertView.setTag(textview);
			} else {
				textview = (TextView) convertView.getTag();
			}
			textview.setText(String.valueOf(mDatas.get(position)));
			return convertView;
		}
	}

	/**
	 * Row holder stored in each list item's tag so getView can skip findViewById on recycled rows.
	 */
	private class ExerciseWrapper {
		TextView mMonth;
		GridView mGridView;
	}

	/**
	 * ListView所用的适配器
	 */
	public class ExerciseListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private List<ExerciseInfo> mDatas;

		public ExerciseListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(this.context);
		}

		public void setDatas(List<ExerciseInfo> exerciseInfos) {
			this.mDatas = exerciseInfos;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ExerciseWrapper wrapper;
			if (convertView == null) {
				wrapper = new ExerciseWrapper();
				convertView = mInflater.inflate(R.layout.exercise_list_item, null);
				wrapper.mMonth = (TextView) convertView.findViewById(R.id.exercise_date);
				wrapper.mGridView = (GridView) convertView.findViewById(R.id.exercise_content);
				convertView.setTag(wrapper);
			} else {
				wrapper = (ExerciseWrapper) convertView.getTag();
			}
			// getMonth holds a zero-based Calendar month. The int addition is evaluated before the
			// string concatenation, so month 0 becomes "1月".
			wrapper.mMonth.setText(mDatas.get(position).getMonth()+1 + "月");
			// A fresh grid adapter is built on every bind, so a recycled row never shows the days
			// of the month it held before.
			ExerciseGridAdapter adapter = new ExerciseGridAdapter(ExerciseActivity.this);
			//设置数据
			adapter.setData(mDatas.get(position).getDetail());
			wrapper.mGridView.setAdapter(adapter);
			return convertView;
		}
	}
}
