/*
 * Lets the user change the server base URL on a screen built entirely in code: a hint line, an
 * edit field prefilled with a default address, and a confirm button, separated by 30-pixel
 * spacers. Confirming rejects empty input with a toast. Otherwise it saves the URL through the
 * preferences manager and closes the screen, and the toast says the new URL takes effect only
 * after the app is exited.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoro.hicampus.util.AppUtils;

public class TestActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The root layout is built in code and centres its children vertically, since no layout
		// resource is used.
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);

		TextView textView = new TextView(this);
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setText("示例：  http://203.0.113.20:8765/hicampus/");
		textView.setTextSize(12.0f);
		textView.setTextColor(Color.parseColor("#888888"));
		rootLayout.addView(textView);
		
		View v = new View(this);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
		rootLayout.addView(v);

		final EditText editText = new EditText(this);
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setText("http://203.0.113.10/hicampus/");
		rootLayout.addView(editText);
		
		v = new View(this);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
		rootLayout.addView(v);
		
		Button button = new Button(this);
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setText("确认");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, so text made only of whitespace counts as empty.
				String url = editText.getText().toString().trim();
				if(url.length() == 0) {
					Toast.makeText(TestActivity.this, 
							"请输入url", 
							Toast.LENGTH_SHORT).show();
				} else {
					AppUtils.getSharedPreferencesManager().saveWebUrl(url);
					Toast.makeText(TestActivity.this, 
							"修改url成功，退出app后新的url将生效。",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		rootLayout.addView(button);

		setContentView(rootLayout);
	}
}
