/*
 * Shows a weekly course timetable: it asks the server for the week count and current week, then
 * the current week's courses, and draws them on a grid of views. The grid cell size is only known
 * after the first layout pass, so drawing starts from a global-layout callback, and each later
 * drawCourseData call clears and rebuilds the grid before laying course blocks on top. A popup
 * list of week numbers, fed by WeekListAdapter, lets the user fetch another week. Volley callbacks
 * on the main thread update the title, adapter and chooser state. A progress dialog covers each
 * request.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.CourseInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseTableActivity extends Activity {
	
	/**
	 * Replaced every time initWeekChoosePopup runs, so it always belongs to the current popup; it
	 * must exist before the week-list response calls setSize on it.
	 */
	private WeekListAdapter mWeekListAdapter;
	
	private View mWeekChooser;
	
	private RelativeLayout mCourseTableLayout;
	
	private LayoutInflater mInflater;
	
	// 星期数组
    private final static String [] mWeek = {"周一","周二","周三","周四","周五","周六","周日"};
	// 课程格子背景
	int mBackground [] = new int [] {
		R.drawable.course_info_1,
		R.drawable.course_info_2,
		R.drawable.course_info_3,
		R.drawable.course_info_4,
		R.drawable.course_info_5,
		R.drawable.course_info_6
	};
	
	private TextView mWeekTitle;
	
	// 屏幕宽度
	private int mScreenWidth;
	// 课程表格子宽度
	private int mGridWidth;
	
	/**
	 * Height of one grid row, copied from the measured height of the empty header view; it stays 0
	 * until the first layout pass has run.
	 */
	private int mGridHeight;
	
	private float mDensity;
	
	private PopupWindow mWeekChoosePopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_course);
		
		View back = findViewById(R.id.back);
		mDensity = getResources().getDisplayMetrics().density;
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CourseTableActivity.this.finish();
			}
		});
		
		// The popup, and with it mWeekListAdapter, is built here before the week-list request is
		// queued, so the response handler has an adapter to fill.
		mWeekChoosePopup = initWeekChoosePopup();
		mWeekChooser = findViewById(R.id.week_layout);
		mWeekChooser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWeekChoosePopup == null) {
					mWeekChoosePopup = initWeekChoosePopup();
				}
				if (mWeekChoosePopup.isShowing()) {
					mWeekChoosePopup.dismiss();
				} else {
					// Offsets are in dp scaled to pixels: at density 2.0 the popup shifts 32 px
					// left and 40 px up from below the chooser.
					mWeekChoosePopup.showAsDropDown(mWeekChooser, (int) (-16 * mDensity), (int) (-20 * mDensity));
				}
			}
		});
		
		mWeekTitle = (TextView) findViewById(R.id.week);
		
		final View view = findViewById(R.id.empty);
		ViewTreeObserver treeObserver = view.getViewTreeObserver();
		treeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes this run once; otherwise every later layout pass
				// would call drawCourseTable again and add another 77 cells.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mGridHeight = view.getHeight();
				// Column width is fixed at 100 dp (200 px at density 2.0), while row height
				// follows the empty view.
				mGridWidth = (int) (100 * mDensity);
				drawCourseTable();
			}
		});
		
		obtainWeekListFromServer();
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Fetches how many weeks exist and which one is current. On success it sets the title and the
	 * chooser size, then chains into the course request for week 0, which shows its own progress
	 * dialog. On any failure it hides the dialog and disables the chooser.
	 */
	private void obtainWeekListFromServer() {
		AppUtils.showProgressDialog(this, true);
		String url = "http://203.0.113.36/hicampus/kcb/week";
		CustomJsonRequest request = new CustomJsonRequest(Method.GET, 
				url, 
				null, 
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							String result = response.getString("result");
							if ("ok".equals(result)) {
								int weekCount = response.getInt("weekcount");
								int currentWeek = response.getInt("currentweek");
								mWeekTitle.setText("第" + currentWeek + "周");
								mWeekListAdapter.setSize(weekCount);
								mWeekListAdapter.notifyDataSetChanged();
								// Week 0 is the special value meaning "current"; the chooser
								// itself only passes 1-based weeks.
								obtainDataFromServer(0);
								mWeekChooser.setEnabled(true);
							} else {
								showToast(response.getString("errmsg"));
								AppUtils.dismissProgressDialog();
								mWeekChooser.setEnabled(false);
							}
						} catch (JSONException e) {
							AppUtils.dismissProgressDialog();
							showToast("获取课程表失败");
							mWeekChooser.setEnabled(false);
						}
					}
				}, 
				new Response.ErrorListener() {
			
					@Override
					public void onErrorResponse(VolleyError error) {
						mWeekChooser.setEnabled(false);
						AppUtils.dismissProgressDialog();
						if (error instanceof NoConnectionError) {
							showToast("网络连接错误，没有可用的网络");
						} else {
							showToast("获取课程表失败");
						}
					}
		});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}
	
	/**
	 * Loads one week's courses for the stored user type and id, and redraws the table from
	 * JSONTool.parseCourseInfo on an "ok" result. Any other result, a JSON error or a network
	 * error ends in a toast.
	 */
	protected void obtainDataFromServer(int week) {
		AppUtils.showProgressDialog(this, true);
		String userType = AppUtils.getSharedPreferencesManager().getUserType();
		String userId = AppUtils.getSharedPreferencesManager().getUserId();
		// For week 0 the opweek parameter is sent empty; otherwise it is the week number, for
		// example opweek=5.
		String url = "http://203.0.113.36/hicampus/kcb/xh/weekkcb?type=" + userType + "&userId=" + userId + "&opweek=" + (week == 0 ? "" : week);
		CustomJsonRequest request = new CustomJsonRequest(Method.GET, 
				url, 
				null, 
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						AppUtils.dismissProgressDialog();
						try {
							String result = response.getString("result");
							if ("ok".equals(result)) {
								drawCourseData(JSONTool.parseCourseInfo(response));
							} else {
								showToast(response.getString("errmsg"));
							}
						} catch (JSONException e) {
							showToast("获取课程表失败");
						}
					}
				}, 
				new Response.ErrorListener() {
			
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error instanceof NoConnectionError) {
							showToast("网络连接错误，没有可用的网络");
						} else {
							showToast("获取课程表失败");
						}
						AppUtils.dismissProgressDialog();
					}
		});
		request.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(request);
	}
	
	/**
	 * Builds a focusable popup around a ListView with a fresh WeekListAdapter. Its size is zero
	 * until setSize is called.
	 */
	private PopupWindow initWeekChoosePopup() {
		View contentView = mInflater.inflate(R.layout.popup_week_chooser, null);
		PopupWindow pop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listView = (ListView) contentView.findViewById(R.id.week_list);
		mWeekListAdapter = new WeekListAdapter();
		listView.setAdapter(mWeekListAdapter);
		// A background drawable is set because a PopupWindow without one does not dismiss on
		// outside touches on older Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		
		pop.update();
		
		return pop;
	}
	
	/**
	 * Lays out 11 rows by 7 columns of TextViews in a RelativeLayout, each sized mGridWidth by
	 * mGridHeight. Row 1 holds the weekday names and rows 2 to 11 are empty slots.
	 */
	private void drawCourseTable() {
        
		// 绘制课程表界面
		mCourseTableLayout = (RelativeLayout) findViewById(R.id.table_content);
		// 先绘制table背景表格
		View empty = findViewById(R.id.empty);
		for (int i=1; i<=11; i++) {
			for (int j = 1; j<=7; j++) {
				TextView tx = new TextView(this);
				// Cell ids run from 1 to 77 row by row, for example row 3, column 2 gets 16. The
				// positioning rules below and course placement depend on these ids.
				tx.setId((i-1) * 7 + j);
				// 绘制第一行的星期几
				if (i == 1) {
					
					tx.setText(mWeek[j-1]);
					
					// 绘制第一行背景
					if (j<7) {tx.setBackgroundDrawable(getResources().getDrawable(R.drawable.course_week_bg));}
					else {tx.setBackgroundDrawable(getResources().getDrawable(R.drawable.course_week_last_bg));}
					
				} else {
					// 绘制表格背景
					if (j<7) {tx.setBackgroundDrawable(getResources().getDrawable(R.drawable.course_content_bg));}
					else {tx.setBackgroundDrawable(getResources().getDrawable(R.drawable.course_table_last_colum));}
				}
				
				// 设置textView的高度和宽度
				RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(mGridWidth, mGridHeight);
				tx.setGravity(Gravity.CENTER);
				tx.setTextAppearance(this, R.style.courseTableText);
				// 第一列依赖上一行的组件
				if (j == 1) {
					if (i == 1) {
						// The first header cell is anchored under the empty view, which sets where
						// the whole grid starts vertically.
						rp.addRule(RelativeLayout.BELOW, empty.getId());
					} else {
						// A row's first cell goes below id (i-1)*7, the last cell of the previous
						// row; since all cells share one height, this places it one row lower.
						rp.addRule(RelativeLayout.BELOW, (i-1) * 7);
					}
				} else {
					// 其余的依赖于同行前一个单元格
					rp.addRule(RelativeLayout.RIGHT_OF,(i-1) * 7 + j - 1);
					// Each other cell sits right of its left neighbour and aligned with its top,
					// so rows only need the first column anchored vertically.
					rp.addRule(RelativeLayout.ALIGN_TOP,(i-1) * 7 + j - 1);
				}
				tx.setLayoutParams(rp);
				mCourseTableLayout.addView(tx);
			}
		}
	}
	
	/**
	 * Clears every child, including earlier course blocks, and redraws the grid before adding one
	 * clickable block per course. This means it needs mGridWidth and mGridHeight to be set
	 * already.
	 */
	private void drawCourseData(List<CourseInfo> infos) {
		mCourseTableLayout.removeAllViews();
		drawCourseTable();
		final int count = infos.size();
		for (int i=0; i<count; i++) {
			final CourseInfo info = infos.get(i);
			TextView courseTextView = new TextView(this);
			String sText = info.getCourseName() + "\n" + info.getCLassRoom() + "\n" + info.getTeacher();
			courseTextView.setText(sText);
			// 设置textView的高度和宽度
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mGridWidth-2,info.getSpan()*mGridHeight-2);
			// 这里需要设值距离上边的距离
			rlp.topMargin = info.getStart() * mGridHeight+1;
			// The block is 2 px smaller than its cells and pushed 1 px in, leaving the grid lines
			// visible. With mGridHeight 60, start 1 and span 2, it is 118 px tall with a top
			// margin of 61, filling rows 2 to 3.
			rlp.leftMargin = 1;
			// Horizontal position comes from the header cell with id week-1: week 3 sits right of
			// id 2, under the third weekday.
			rlp.addRule(RelativeLayout.RIGHT_OF, info.getWeek()-1);
			// 居中显示明细
			courseTextView.setGravity(Gravity.CENTER);
			// 设置背景
			courseTextView.setBackgroundResource(mBackground[i%5]);
			courseTextView.setTextSize(12);
			courseTextView.setLayoutParams(rlp);
			courseTextView.setTextColor(Color.argb(255, 84, 84, 84));
			courseTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The detail screen receives the whole CourseInfo under the key "course".
					intent.putExtra("course", info);
					intent.setClass(CourseTableActivity.this, CourseDetailInfoActivity.class);
					startActivity(intent);
				}
			});
			mCourseTableLayout.addView(courseTextView);
		}
	}
	
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Lists weeks 1 to mWeekCount. Each row's click sets the title, closes the popup and loads
	 * that week.
	 */
	private class WeekListAdapter extends BaseAdapter {
		
		private int mWeekCount;
		
		public void setSize(int count) {
			mWeekCount = count;
		}

		@Override
		public int getCount() {
			return mWeekCount;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data object; the position alone is turned into a week number.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView textView;
			// A recycled row keeps its TextView in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_week_list, null);
				textView = (TextView) convertView.findViewById(R.id.week);
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}
			textView.setText("第" + (position + 1) + "周");
			// The listener is reset on each bind so it captures this row's position even when the
			// view is reused.
			textView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mWeekTitle.setText("第" + (position + 1) + "周");
					if (mWeekChoosePopup != null && mWeekChoosePopup.isShowing()) {
						mWeekChoosePopup.dismiss();
					}
					obtainDataFromServer(position + 1);
				}
			});
			return convertView;
		}
		
	}

}
