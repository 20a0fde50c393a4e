/*
 * Lets the user change the phone number tied to the stored user id. On save, the input is checked
 * against an 11-digit mobile pattern and then POSTed with the user id. An "ok" reply shows a
 * toast, sets RESULT_OK and closes the screen. Any other reply, a JSON error or a network error
 * shows an error dialog and leaves the screen open for another try.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新手机号的页面
 *
 */
public class EditPhoneActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_editphone);
		
		View back = findViewById(R.id.back);
		View save = findViewById(R.id.save);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditPhoneActivity.this.finish();
			}
		});
		
		final EditText phone = (EditText) findViewById(R.id.phone);
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNum = phone.getText().toString();
				// Nothing is sent when the format check fails; the check itself has already shown
				// the error dialog.
				if (checkPhoneNumFormat(phoneNum)) {
					updatePhone(phoneNum);
				}
			}
			
			// The progress dialog is shown as not cancelable and is dismissed in both the success
			// and error callbacks.
			private void updatePhone(String phoneNum) {
				AppUtils.showProgressDialog(EditPhoneActivity.this, false);
				String url = "http://203.0.113.36/hicampus/mobile/user/mobile/update";
				Map<String, String> param = new HashMap<String, String>();
				param.put("userId", AppUtils.getSharedPreferencesManager().getUserId());
				param.put("mobile", phoneNum);
				CustomJsonRequest request = new CustomJsonRequest(Method.POST, 
						url, 
						param, 
						new Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								AppUtils.dismissProgressDialog();
								try {
									String result = response.getString("result");
									if ("ok".equals(result)) {
										showToast("手机号更新成功");
										// RESULT_OK tells the calling screen that the number was
										// changed on the server.
										setResult(RESULT_OK);
										EditPhoneActivity.this.finish();
									} else {
										showAlertDialog(response.getString("errmsg"));
									}
								} catch (JSONException e) {
									showAlertDialog("手机号更新失败，请重试");
								}
							}
						}, 
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								AppUtils.dismissProgressDialog();
								showAlertDialog("手机号更新失败，请重试");
							}
				});
				request.useCommonErrorHandling(EditPhoneActivity.this);
				AppUtils.getRequestQueue().add(request);
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns true only for a non-empty string matching the pattern. Both an empty input and a
	 * mismatch show the same error dialog and return false.
	 */
	private boolean checkPhoneNumFormat(String phoneNum) {
		boolean flag = false;
		if (TextUtils.isEmpty(phoneNum)) {
			showAlertDialog("手机号码格式不正确");
		} else {
			// The number must be exactly 11 digits, starting with 1 and then a digit from 3 to 9:
			// 13812345678 passes, while 12812345678 and 1381234567 fail.
			Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
			Matcher m = p.matcher(phoneNum);
			if (m.matches()){
				flag = true;
			} else {
				showAlertDialog("手机号码格式不正确");
			}
		}
		return flag;
	}
	
	/**
	 * Shows a titled error dialog with one confirm button whose own handler does nothing.
	 */
	private void showAlertDialog(String msg) {
		new AlertDialog(this).builder()
                             .setTitle("错误")
                             .setMsg(msg)
                             .setNegativeButton("确定", new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
								}
							}).show();
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
