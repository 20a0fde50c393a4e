/*
 * Shows the study tab: a rolling banner pager with a page indicator, a grid of function tiles
 * followed by an add tile, and notice and news buttons with "new" badges. The tiles come from the
 * comma-separated permission string in shared preferences, mapped through Consts.FUNCTION_STUDY,
 * and the grid adapter is rebuilt on every resume. Each badge is set from the database rows of its
 * type on creation and on resume, and a push broadcast carrying JSON can also raise it. The
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView. Notice, news
 * and each recognised tile open LoginActivity when no login is stored, and the host activity must
 * be MainActivity, which supplies the banner sources.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;
import com.welvoro.hicampus.util.Consts.Function;
import com.welvoro.hicampus.view.CirclePageIndicator;
import com.welvoro.hicampus.view.HeadViewAdapter;
import com.welvoro.hicampus.view.HeadViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyFragment extends Fragment {

	private HeadViewAdapter mHeadViewAdapter;
	private HeadViewPager mHeadViewPager;
	private CirclePageIndicator mPageIndicator;
	private FunctionAdapter mFunctionAdapter;
	private GridView mGridView;

	/**
	 * Kept in a field so that onDestroyView unregisters the same instance that onCreateView
	 * registered on the host activity.
	 */
	private BroadcastReceiver mNoticeReeiver;
	
	/**
	 * Badges on the notice and news buttons; updateNewFlag shows or hides them, and the receiver
	 * can only show them.
	 */
	private ImageView mNoticeNew;
	private ImageView mNewsNew;
	
	/**
	 * Created in onAttach so it already exists when onCreateView calls updateNewFlag.
	 */
	private DatabaseManager mDbManager;
	
	@Override
	public void onAttach(Activity activity) {
		mDbManager = new DatabaseManager(activity);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_study, null);

		mGridView = (GridView) view.findViewById(R.id.function_module);
		
		// Looked up in the host activity's view tree, not in this fragment's layout; when it is
		// absent, only an error is logged.
		View functionBar = getActivity().findViewById(R.id.function_bar);
		if(functionBar == null) {
			Log.e("", "null");
		} else {
			functionBar.setVisibility(View.VISIBLE);
		}
		
		Function[] functions = getFunctions();
		
		mFunctionAdapter = new FunctionAdapter(getActivity());
		mFunctionAdapter.setDatas(functions);
		mGridView.setAdapter(mFunctionAdapter);

		// 去除点击item的黄色效果
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mHeadViewPager = (HeadViewPager) view.findViewById(R.id.view_pager);
		mHeadViewPager.setOffscreenPageLimit(1);

		mHeadViewAdapter = new HeadViewAdapter(getActivity());
		// This cast requires the host activity to be MainActivity.
		mHeadViewAdapter.setBannerSources(((MainActivity)getActivity()).getBannerSources());
		mHeadViewPager.setAdapter(mHeadViewAdapter);
		
		mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mPageIndicator.setViewPager(mHeadViewPager);

		// Rolling is also restarted in onStart, and it is stopped in onStop and onDestroyView.
		mHeadViewPager.startRollingAnimation();
		
		mNoticeReeiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The payload is expected to be a JSON object with a "type" field. "news" and
				// "campusnotice" raise their badges, other types change nothing, and text that
				// fails to parse is ignored.
				String message = intent.getStringExtra("PUSH_MESSAGE");
				try {
					JSONObject json = new JSONObject(message);
					String type = json.getString("type");
					if("news".equals(type)) {
						mNewsNew.setVisibility(View.VISIBLE);
					} else if("campusnotice".equals(type)) {
						mNoticeNew.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter("com.welvoro.hicampus.UPDATE");
		getActivity().registerReceiver(mNoticeReeiver, intentFilter);
		
		// These fields are assigned after registration, but a receiver registered this way runs on
		// the main thread, so it cannot fire before this method returns and the fields are set.
		mNoticeNew = (ImageView)  view.findViewById(R.id.notice_new);
		mNewsNew = (ImageView)  view.findViewById(R.id.news_new);
		updateNewFlag();
		
		View noticeButton = view.findViewById(R.id.notice_button);
		noticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Login state is read at click time, so a login made after the view was built is
				// honoured.
				if(AppUtils.getSharedPreferencesManager().hasLogined()) {
					intent.setClass(getActivity(), NoticeActivity.class);
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
				}
				startActivity(intent);
			}
		});
		
		View newsButton = view.findViewById(R.id.news_button);
		newsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(AppUtils.getSharedPreferencesManager().hasLogined()) {
					intent.setClass(getActivity(), NewsActivity.class);
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
				}
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	/**
	 * A badge is visible while the query for its type returns at least one row; for example, zero
	 * "campusnotice" rows hide the notice badge.
	 */
	private void updateNewFlag() {
		List<NoticeInfo> noticeDatas = mDbManager.query("campusnotice");
		if(noticeDatas.size() == 0) {
			mNoticeNew.setVisibility(View.INVISIBLE);
		} else {
			mNoticeNew.setVisibility(View.VISIBLE);
		}
		
		List<NoticeInfo> newsDatas = mDbManager.query("news");
		if(newsDatas.size() == 0) {
			mNewsNew.setVisibility(View.INVISIBLE);
		} else {
			mNewsNew.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		// Both badges and the grid are rebuilt on every return, so database or permission changes
		// made on other screens show up here.
		updateNewFlag();
		updateFunction();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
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
		getActivity().unregisterReceiver(mNoticeReeiver);
		mHeadViewPager.stopRollingAnimation();
		super.onDestroyView();
	}
	
	/**
	 * View holder kept in each grid cell's tag, so recycled cells skip findViewById.
	 */
	class ImgTextWrapper {
		TextView textView;
		ImageView imageView;
		ImageView aboveImageView;
	}
	
	/**
	 * Builds a fresh adapter instead of updating the old one, and getFunctions rereads the
	 * permissions from preferences on each call.
	 */
	public void updateFunction() {
		Function[] functions = getFunctions();
		mFunctionAdapter = new FunctionAdapter(getActivity());
		mFunctionAdapter.setDatas(functions);
		mGridView.setAdapter(mFunctionAdapter);
	}

	public class FunctionAdapter extends BaseAdapter {

		private Function[] mDatas;

		private Context context;
		private LayoutInflater mInflater;

		public FunctionAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public void setDatas(Function[] datas) {
			mDatas = datas;
		}

		@Override
		public int getCount() {
			// The extra cell is the trailing add tile. For example, three functions give four
			// cells and position 3 is the add tile, while zero functions give only the add tile.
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ImgTextWrapper wrapper;
			if (convertView == null){
				wrapper = new ImgTextWrapper();
				convertView = mInflater.inflate(R.layout.function_item, null);
				wrapper.imageView = (ImageView)convertView.findViewById(R.id.function_icon);
				wrapper.aboveImageView = (ImageView)convertView.findViewById(R.id.above_icon);
				wrapper.textView = (TextView)convertView.findViewById(R.id.function_title);
				convertView.setTag(wrapper);
				// The 15-pixel padding is set only when a cell is inflated; recycled cells keep
				// it.
				convertView.setPadding(15, 15, 15, 15);
			} else {
				wrapper = (ImgTextWrapper) convertView.getTag();
			}
			// Recycled cells may come from the freshman cell, so the overlay is hidden and its
			// Glide-loaded icon cleared first, and both are shown again only where needed.
			wrapper.aboveImageView.setVisibility(View.GONE);
			Glide.clear(wrapper.imageView);
			
			if(position == mDatas.length) {
				wrapper.imageView.setBackgroundResource(R.drawable.icon_add);
				wrapper.textView.setText("模块添加");
				wrapper.imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startFunction(null);
					}
				});
			} else {
				final Function function = mDatas[position];
				// The freshman tile loads its icon through Glide and shows a clickable overlay on
				// top; the overlay and the icon both open the same function.
				if(function.icon == R.drawable.icon_freshman){
					wrapper.aboveImageView.setVisibility(View.VISIBLE);
					wrapper.aboveImageView.setImageResource(R.drawable.icon_freshman_selector);
					wrapper.aboveImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startFunction(function);
						}
					});
					
					Glide.with(getActivity()).load(function.icon).into(wrapper.imageView);
				} else {
					// Other icons are set as the background, not as the image source.
					wrapper.imageView.setBackgroundResource(function.icon);
				}
				
				wrapper.textView.setText(function.name);
				wrapper.imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startFunction(function);						
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * A null function stands for the add tile and opens AddFunctionActivity with type "study",
		 * with no login check. Each recognised key opens its screen when logged in and
		 * LoginActivity otherwise, and both course-schedule keys share CourseTableActivity.
		 */
		private void startFunction(Function function) {
			Intent intent = new Intent();
			boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
			Class<?> targetClass = null;
			if(function == null) {
				intent.putExtra("type", "study");
				targetClass = AddFunctionActivity.class;
			} else {
				String key = function.key;
				if("score".equals(key)) {
					if(hasLogined) {
						targetClass = ScoreActivity.class;
					} else {
						targetClass = LoginActivity.class;
					}
				} else if("studentcourseschedule".equals(key) || "staffcourseschedule".equals(key)) {
					if(hasLogined) {
						targetClass = CourseTableActivity.class;
					} else {
						targetClass = LoginActivity.class;
					}
				}
				else if("morningexercise".equals(key)) {
					if(hasLogined) {
						targetClass = ExerciseActivity.class;
					} else {
						targetClass = LoginActivity.class;
					}
				} else if("newstudent".equals(key)) {
					if(hasLogined) {
						targetClass = FreshmanWelcomeActivity.class;
					} else {
						targetClass = LoginActivity.class;
					}
				} else if("donewstudent".equals(key)) {
					if(hasLogined) {
						targetClass = FreshmanTeacherRegisterActivity.class;
					} else {
						targetClass = LoginActivity.class;
					}
				}
			}
			// A key that matches none of the branches leaves targetClass null.
			intent.setClass(getActivity(), targetClass);
			startActivity(intent);
		}
	}
	
	private Function[] getDefaultFunctions() {
		// A zero-length array, so with no permissions the grid holds only the add tile.
		return new Function[0];
	}
	
	private Function[] getFunctions() {
		
		String permissions = AppUtils.getSharedPreferencesManager().getPermissions();
		Function[] functions;
		
		if(permissions == null || permissions.trim().length() == 0) {
			functions = getDefaultFunctions();
		} else {
			// The set drops duplicate entries. Entries are compared exactly as split, with no
			// trimming, so " score" does not match "score".
			Set<String> set = new HashSet<String>();
			String[] array = permissions.split(",");
			for(String permission : array) {
				set.add(permission);
			}
			// The tile order comes from this if-chain, not from the string. For example,
			// "score,morningexercise,score" gives morningexercise then score, and any names not
			// checked here are dropped.
			List<Function> list = new ArrayList<Function>();
			if(set.contains("morningexercise")) {
				list.add(Consts.FUNCTION_STUDY.get("morningexercise"));
			} 
			if(set.contains("score")) {
				list.add(Consts.FUNCTION_STUDY.get("score"));
			} 
			if(set.contains("studentcourseschedule")) {
				list.add(Consts.FUNCTION_STUDY.get("studentcourseschedule"));
			} 
			if(set.contains("newstudent")) {
				list.add(Consts.FUNCTION_STUDY.get("newstudent"));
			}
			if(set.contains("staffcourseschedule")) {
				list.add(Consts.FUNCTION_STUDY.get("staffcourseschedule"));
			}
			if(set.contains("donewstudent")) {
				list.add(Consts.FUNCTION_STUDY.get("donewstudent"));
			}
			
			functions = list.toArray(new Function[list.size()]);
		}
		
		return functions;
	}
	
	/**
	 * Does nothing until onCreateView has created the adapter and the pager. Setting the adapter
	 * again makes the pager rebuild its pages from the new sources.
	 */
	public void updateBannerSources() {
		if(mHeadViewAdapter != null && mHeadViewPager != null) {
			mHeadViewAdapter.setBannerSources(((MainActivity)getActivity()).getBannerSources());
			mHeadViewPager.setAdapter(mHeadViewAdapter);
		}
	}
}
