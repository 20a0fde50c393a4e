/*
 * Shows a read-only list of module names for one category, chosen by the "type" extra of the
 * starting intent: "study", "life" or "campus". Study and life entries are built from the
 * comma-separated permission string in shared preferences, so only modules the user holds a
 * permission for appear. Campus entries come straight from CAMPUS_FUNCTION. The chosen array goes
 * to the inner adapter, which shows each name with a checked, disabled box, and both the back and
 * save buttons just close the screen.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 模块添加列表
 */
public class AddFunctionActivity extends Activity {
	
	/**
	 * Display-name tables; only CAMPUS_FUNCTION is read in this class, while the study and life
	 * lists are built from permissions instead.
	 */
	public static final String[] STUDY_FUNCTION = {"成绩单", "课程表", "新生指南", "早操"};
	public static final String[] LIFE_FUNCTION = {"失物招领", "一卡通"};
	public static final String[] CAMPUS_FUNCTION = {"学院LOGO", "学院简介", "现任领导", "学院之家", "学院风光", "地理位置", "专业设置", "联系人"};
	
	/**
	 * Set in onCreate before the adapter is attached to the list, because the adapter's getView
	 * inflates rows with it.
	 */
	private LayoutInflater mInflater;
	private ListView mListView;
	private FunctionListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_addfunction);
		Intent intent = getIntent();
		// Read once at creation, so the list shown does not change while the screen stays open.
		String type = intent.getStringExtra("type");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView) this.findViewById(R.id.function_list);
		mAdapter = new FunctionListAdapter();
		// An absent or unknown type leaves the adapter without functions, so getCount returns 0
		// and the list is empty.
		if ("study".equals(type)) {
			mAdapter.setFunctions(getStudyFunctions());
		} else if ("life".equals(type)){
			mAdapter.setFunctions(getLifeFunctions());
		} else if ("campus".equals(type)) {
			mAdapter.setFunctions(CAMPUS_FUNCTION);
		}
		mListView.setAdapter(mAdapter);
		View back = this.findViewById(R.id.back);
		View save = this.findViewById(R.id.save);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Maps permission keys to study module names through Consts.FUNCTION_STUDY; null, empty or
	 * blank permissions give an empty array. Keys go into a set, so repeats count once, and output
	 * order follows the checks below, not the stored order: "score,morningexercise,score" gives
	 * the morningexercise name first, then the score name. Entries are not trimmed, so " score"
	 * does not match.
	 */
	private String[] getStudyFunctions() {
		String permissions = AppUtils.getSharedPreferencesManager().getPermissions();
		String[] arr = null;
		if (permissions == null || permissions.trim().length() == 0) {
			arr = new String[0];
		} else {
			Set<String> functionSet = new HashSet<String>();
			String[] permissionArr = permissions.split(",");
			for (String permission : permissionArr) {
				functionSet.add(permission);
			}
			List<String> list = new ArrayList<String>();
			if (functionSet.contains("morningexercise")) {
				list.add(Consts.FUNCTION_STUDY.get("morningexercise").name);
			}
			if (functionSet.contains("score")) {
				list.add(Consts.FUNCTION_STUDY.get("score").name);
			}
			if (functionSet.contains("studentcourseschedule")) {
				list.add(Consts.FUNCTION_STUDY.get("studentcourseschedule").name);
			}
			if (functionSet.contains("newstudent")) {
				list.add(Consts.FUNCTION_STUDY.get("newstudent").name);
			}
			if (functionSet.contains("staffcourseschedule")) {
				list.add(Consts.FUNCTION_STUDY.get("staffcourseschedule").name);
			}
			if (functionSet.contains("donewstudent")) {
				list.add(Consts.FUNCTION_STUDY.get("donewstudent").name);
			}
			arr = list.toArray(new String[list.size()]);
		}
		return arr;
	}
	
	/**
	 * Same scheme as getStudyFunctions, with the lost-and-found and one-card keys and
	 * Consts.FUNCTION_LIFE; for example "staffonecard,studentonecard" yields the studentonecard
	 * name before the staffonecard name.
	 */
	private String[] getLifeFunctions() {
		String permissions = AppUtils.getSharedPreferencesManager().getPermissions();
		String[] arr = null;
		if (permissions == null || permissions.trim().length() == 0) {
			arr = new String[0];
		} else {
			Set<String> functionSet = new HashSet<String>();
			String[] permissionArr = permissions.split(",");
			for (String permission : permissionArr) {
				functionSet.add(permission);
			}
			List<String> list = new ArrayList<String>();
			if (functionSet.contains("studentlostandfound")) {
				list.add(Consts.FUNCTION_LIFE.get("studentlostandfound").name);
			}
			if (functionSet.contains("studentonecard")) {
				list.add(Consts.FUNCTION_LIFE.get("studentonecard").name);
			}
			if (functionSet.contains("stafflostandfound")) {
				list.add(Consts.FUNCTION_LIFE.get("stafflostandfound").name);
			}
			if (functionSet.contains("staffonecard")) {
				list.add(Consts.FUNCTION_LIFE.get("staffonecard").name);
			}
			arr = list.toArray(new String[list.size()]);
		}
		return arr;
	}
	
	private class FunctionListAdapter extends BaseAdapter {
		
		private String[] mFunctions;
		
		public void setFunctions(String[] functions) {
			mFunctions = functions;
		}
		
		@Override
		public int getCount() {
			// Covers setFunctions never having been called, which happens when the type extra
			// matched no branch in onCreate.
			return mFunctions != null ? mFunctions.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows: a new row stores its views in an ItemWrapper tag, and a reused row reads
		 * them back instead of searching again. Every row is shown checked and disabled, so the
		 * list only displays modules and takes no selection.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemWrapper wrapper = null;
			if (convertView == null) {
				wrapper = new ItemWrapper();
				convertView = mInflater.inflate(R.layout.function_list_item, null);
				wrapper.title = (TextView) convertView.findViewById(R.id.title);
				wrapper.check = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(wrapper);
			} else {
				wrapper = (ItemWrapper) convertView.getTag();
			}
			wrapper.title.setText(mFunctions[position]);
			wrapper.check.setChecked(true);
			wrapper.check.setEnabled(false);
			return convertView;
		}
		
	}
	
	/**
	 * Holder for one row's views, kept as that row's tag.
	 */
	private class ItemWrapper {
		
		public TextView title;
		
		public CheckBox check;
		
	}

}
