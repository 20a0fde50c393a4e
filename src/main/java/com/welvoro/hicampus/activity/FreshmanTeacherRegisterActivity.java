/*
 * Shows a teacher's registration-confirmation menu whose four step buttons stay hidden unless the
 * stored comma-separated permission string grants them. Each granted step becomes visible and its
 * label gets a running number. Clicking a step opens the detail screen with that step's fixed key
 * string.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.util.AppUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 新生老师签到主页面
 */
public class FreshmanTeacherRegisterActivity extends Activity implements View.OnClickListener {
	private Button mBackButton;
	
	private View mGreenChannelAndFeeButton;
	private View mSubmitItemButton;
	private View mSpareButton;
	private View mDormitoryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_teacher_register);
		
		initComponents();
	}
	
	private void initComponents() {
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);
		
		mGreenChannelAndFeeButton = findViewById(R.id.payment_btn);
		mGreenChannelAndFeeButton.setOnClickListener(this);
		mGreenChannelAndFeeButton.setVisibility(View.GONE);
		
		mSubmitItemButton = findViewById(R.id.submit_item_btn);
		mSubmitItemButton.setOnClickListener(this);
		mSubmitItemButton.setVisibility(View.GONE);
		
		mSpareButton = findViewById(R.id.spare_btn);
		mSpareButton.setOnClickListener(this);
		mSpareButton.setVisibility(View.GONE);
		
		mDormitoryButton = findViewById(R.id.dormitory_btn);
		mDormitoryButton.setOnClickListener(this);
		mDormitoryButton.setVisibility(View.GONE);
		
		// A null or blank permission string returns early, leaving all four steps hidden.
		String permissions = AppUtils.getSharedPreferencesManager().getPermissions();
		if (permissions == null || permissions.trim().length() == 0) {
			return;
		}
		
		Set<String> permissionSet = new HashSet<String>();
		// Split on commas without trimming, so an entry with surrounding spaces does not match any
		// key; the set drops duplicates.
		String[] permissionArray = permissions.split(",");
		for (String permission : permissionArray) {
			permissionSet.add(permission);
		}
		
		// Numbers only the granted steps, in fixed order. Example: with only submit items and
		// check-in granted, their labels read "1 " and "2 " followed by their titles.
		int index = 0;
		if (permissionSet.contains("newstudentfeeconfirm")) {
			mGreenChannelAndFeeButton.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.payment_text);
			// ++index runs before the string concatenation, so the first granted step is numbered
			// 1, not 0.
			textView.setText(++index + " " + getResources().getString(R.string.title_teacher_register_step1));
		}
		if (permissionSet.contains("newstudentsubmititemsconfirm")) {
			mSubmitItemButton.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.submit_item_text);
			textView.setText(++index + " " + getResources().getString(R.string.title_teacher_register_step2));
		}
		if (permissionSet.contains("newstudentsparesconfirm")) {
			mSpareButton.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.spare_text);
			textView.setText(++index + " " + getResources().getString(R.string.title_teacher_register_step3));
		}
		if (permissionSet.contains("newstudentcheckinconfirm")) {
			mDormitoryButton.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.dormitory_text);
			textView.setText(++index + " " + getResources().getString(R.string.title_teacher_register_step4));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mGreenChannelAndFeeButton) {
			// Each step passes its own fixed key string to
			// FreshmanTeacherRegisterDetailActivity.createIntent.
			Intent intent = FreshmanTeacherRegisterDetailActivity.createIntent(this, "GreenChannelAndFee");
            startActivity(intent);
		} else if (v == mSubmitItemButton) {
			Intent intent = FreshmanTeacherRegisterDetailActivity.createIntent(this, "SubmitItems");
            startActivity(intent);
		} else if (v == mSpareButton) {
			Intent intent = FreshmanTeacherRegisterDetailActivity.createIntent(this, "Spare");
            startActivity(intent);
		} else if (v == mDormitoryButton) {
			Intent intent = FreshmanTeacherRegisterDetailActivity.createIntent(this, "Dormitory");
            startActivity(intent);
		}
	}
}
