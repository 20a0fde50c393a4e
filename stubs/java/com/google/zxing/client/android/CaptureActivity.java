// Stand-in for ZXing's CaptureActivity (com.google.zxing.client.android): the camera QR scanner.
// With no camera here, the code is typed into a field; "确定" returns it as RESULT_OK with the
// text in extra "result", as this app's customised scanner did.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(this);
		edit.setHint("请输入二维码内容");
		layout.addView(edit);
		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("result", edit.getText().toString()));
				finish();
			}
		});
		layout.addView(confirm);
		setContentView(layout);
	}
}
