/*
 * Drives a sign-up screen: the user picks a user type, enters an ID, password and phone number,
 * requests an SMS verification code, then registers. Network replies arrive in Volley listeners,
 * which only post message codes to mHandler; the handler makes every UI change, and on
 * REGISTER_CHECK_UNIQUE_TRUE it starts the registration call itself. The expected order is
 * doGetValidate, which keeps the returned code and the phone it was sent to, then doPreRegister,
 * which validates locally, asks the server whether the ID exists and only then leads to
 * doRegister. A one-minute countdown throttles code requests, and a ten-minute Timer marks the
 * code expired.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private EditText mUserIdEt, mValidateEt, mPasswdEt, mPhoneEt;
	private CheckBox mLicenseCheck;
	private Button mGetValidateButton;
	private RadioGroup mUserRadioGroup;
	private TimeCount mSendTimeCount;
	private PopupWindow mProgressPopup;
	/**
	 * Set to true by mTimer's task, on the timer's own thread, ten minutes after a code is
	 * requested; reset to false on each new request.
	 */
	private boolean mIsOutOfDate = false;
	/**
	 * Code returned by the server in GET_VALIDATE_SUCCESS; checkValidateCode compares the typed
	 * code against it.
	 */
	private String mValidateCode = "";
	/**
	 * Phone number the current code was requested for, so editing the phone field afterwards makes
	 * checkValidateCode fail.
	 */
	private String mValidatePhone = "";
	private Timer mTimer;

	/**
	 * 10 * 60 * 1000 = 600000 ms, the delay passed to mTimer.schedule in doGetValidate.
	 */
	private int VALIDATE_TIME = 10 * 60 * 1000;// 验证码有效时间

	private static final int VALIDATE_NETWORK_ERROR = 1;
	private static final int VALIDATE_OTHER_ERROR = 2;
	private static final int GET_VALIDATE_SUCCESS = 3;
	private static final int REGISTER_CHECK_UNIQUE_TRUE = 6;
	private static final int REGISTER_CHECK_UNIQUE_FALSE = 7;
	private static final int REGISTER_NETWORK_ERROR = 8;
	private static final int REGISTER_SUCCESS = 9;
	private static final int REGISTER_FAIL = 10;

	/**
	 * Receives the message codes below from the Volley listeners and runs the UI updates on the
	 * thread that created it, the activity's thread. Each message first dismisses the progress
	 * popup if it is showing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressPopup != null && mProgressPopup.isShowing()) {
				mProgressPopup.dismiss();
			}
			switch (msg.what) {
			case VALIDATE_NETWORK_ERROR:
				// On a failed code request the countdown and the expiry timer are stopped and the
				// button restored at once, so the user can retry without waiting out the 60
				// seconds.
				mSendTimeCount.cancel();
				mTimer.cancel();
				mGetValidateButton.setEnabled(true);
				mGetValidateButton.setText("获取验证码");
				showToast("没有可用的网络");
				break;
			case VALIDATE_OTHER_ERROR:
				mSendTimeCount.cancel();
				mTimer.cancel();
				mGetValidateButton.setEnabled(true);
				mGetValidateButton.setText("获取验证码");
				showToast(msg.obj.toString());
				break;
			case GET_VALIDATE_SUCCESS:
				// The code is only kept in memory for checkValidateCode; nothing is shown to the
				// user here.
				mValidateCode = (String) msg.obj;
				break;
			case REGISTER_CHECK_UNIQUE_TRUE:
				// The ID is free, so the registration request is sent only now.
				doRegister();
				break;
			case REGISTER_CHECK_UNIQUE_FALSE:
				showToast("该用户已存在");
				break;
			case REGISTER_NETWORK_ERROR:
				showToast((String) msg.obj);
				break;
			case REGISTER_SUCCESS:
				showToast("恭喜您，注册成功");
				// Finishes the activity 1500 ms later so the success toast is seen first; the task
				// cancels its own Timer so that timer's thread ends.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						RegisterActivity.this.finish();
					}
				}, 1500);
				break;
			case REGISTER_FAIL:
				showToast("注册失败，请重新注册");
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mUserIdEt = (EditText) findViewById(R.id.user_id);
		mValidateEt = (EditText) findViewById(R.id.validate_code);
		mPasswdEt = (EditText) findViewById(R.id.passwd);
		mPhoneEt = (EditText) findViewById(R.id.phone);
		// This listener is registered before the student button is checked at the end of onCreate,
		// so that check fires it and sets the student-number hint.
		mUserRadioGroup = (RadioGroup) findViewById(R.id.user_type);
		mUserRadioGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.new_student) {
							mUserIdEt.setHint(R.string.hint_new_student_no);
						} else if (checkedId == R.id.student) {
							mUserIdEt.setHint(R.string.hint_student_no);
						} else {
							mUserIdEt.setHint(R.string.hint_teacher_no);
						}
					}
				});
		mLicenseCheck = (CheckBox) findViewById(R.id.agreement);

		mGetValidateButton = (Button) findViewById(R.id.get_validate_code);

		View view = findViewById(R.id.license_agreement);
		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = WebViewActivity.createIntent(
						RegisterActivity.this, "服务协议", Consts.WebUrlContentType.REGISTER_SERVER);
				startActivity(intent);
			}
		});

		// 60000 ms total with a 1000 ms tick: the button shows a seconds count and is re-enabled
		// in onFinish.
		mSendTimeCount = new TimeCount(60000, 1000);

		mGetValidateButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				doGetValidate();
			}
		});

		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				doPreRegister();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		((RadioButton) findViewById(R.id.student)).setChecked(true);
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending expiry task so it does not run after the activity is gone; mTimer is
		// null if no code was ever requested.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void doRegister() {
		// Reached only from the handler after the uniqueness check succeeds; sends ID, password
		// and phone as POST parameters.
		String url = "http://203.0.113.10/hicampus/mobile/user/register";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", mUserIdEt.getText().toString());
		params.put("password", mPasswdEt.getText().toString());
		params.put("mobile", mPhoneEt.getText().toString());

		CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST,
				url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A "result" of "ok" means success; any other value, a missing key or
							// a missing "errmsg" leads to REGISTER_FAIL.
							if ("ok".equals(response.getString("result"))) {
								mHandler.sendEmptyMessage(REGISTER_SUCCESS);
							} else {
								Message message = new Message();
								message.what = REGISTER_FAIL;
								message.obj = response.getString("errmsg");
								mHandler.sendMessage(message);
							}
						} catch (JSONException e) {
							Message message = new Message();
							message.what = REGISTER_FAIL;
							message.obj = "注册失败，请重新注册";
							mHandler.sendMessage(message);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// In Volley, NoConnectionError extends NetworkError, so both map to the
						// network toast; timeouts and server errors become REGISTER_FAIL.
						if (error instanceof NetworkError) {
							Message message = new Message();
							message.what = REGISTER_NETWORK_ERROR;
							message.obj = "没有可用的网络";
							mHandler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = REGISTER_FAIL;
							message.obj = "注册失败，请重新注册";
							mHandler.sendMessage(message);

						}
					}
				});
		AppUtils.getRequestQueue().add(request);
	}

	private void doPreRegister() {
		String phoneNum = mPhoneEt.getEditableText().toString();
		String userId = mUserIdEt.getEditableText().toString();
		// The && chain stops at the first failing check, so only that check's toast appears; for
		// example an empty password skips the phone, code and license checks.
		if (checkUserId() && checkPassword() && checkPhoneNumFormat(phoneNum)
				&& checkValidateCode() && checkLicense()) {

			String checkUniqueUrl = "http://203.0.113.10/hicampus/mobile/user/existstatus?userId="
					+ userId;
			CustomJsonRequest checkUniqueRequest = new CustomJsonRequest(
					checkUniqueUrl, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								String result = response.getString("result");
								// Only "ok" with "isExisted" equal to "true" reports a taken ID;
								// any other result value is also treated as taken, while a missing
								// key or bad JSON gives REGISTER_FAIL.
								if ("ok".equals(result)) {
									String isExist = response
											.getString("isExisted");
									if ("true".equals(isExist)) {
										mHandler.sendEmptyMessage(REGISTER_CHECK_UNIQUE_FALSE);
									} else {
										mHandler.sendEmptyMessage(REGISTER_CHECK_UNIQUE_TRUE);
									}
								} else {
									mHandler.sendEmptyMessage(REGISTER_CHECK_UNIQUE_FALSE);
								}
							} catch (Exception e) {
								mHandler.sendEmptyMessage(REGISTER_FAIL);
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// obtainMessage carries the same text for both codes; only
							// REGISTER_NETWORK_ERROR displays it, while REGISTER_FAIL shows its
							// own fixed toast.
							mHandler.obtainMessage(error instanceof NetworkError ? REGISTER_NETWORK_ERROR
									: REGISTER_FAIL, "没有可用的网络").sendToTarget();
						}
					});
			AppUtils.getRequestQueue().add(checkUniqueRequest);
		}
	}

	private boolean checkUserId() {
		String userId = mUserIdEt.getEditableText().toString();
		boolean isValid = true;
		if (TextUtils.isEmpty(userId)) {
			// With an empty ID the toast reuses the hint of the selected user type; any other
			// selection falls to the last branch.
			int id = mUserRadioGroup.getCheckedRadioButtonId();
			if (id == R.id.teacher) {
				showToast(getString(R.string.hint_teacher_no));
			} else if (id == R.id.student) {
				showToast(getString(R.string.hint_student_no));
			} else {
				showToast(getString(R.string.hint_new_student_no));
			}
			isValid = false;
		}
		return isValid;
	}

	private boolean checkLicense() {
		boolean isValid = true;
		if (!mLicenseCheck.isChecked()) {
			showToast("您必须同意注册协议");
			isValid = false;
		}
		return isValid;
	}

	private boolean checkPassword() {
		String pwd = mPasswdEt.getEditableText().toString();
		boolean isValid = true;
		if (TextUtils.isEmpty(pwd)) {
			showToast("密码不能为空");
			isValid = false;
		}
		return isValid;
	}

	private boolean checkValidateCode() {
		// Starts false and becomes true only when the typed code equals mValidateCode, the phone
		// field still equals mValidatePhone and the expiry flag is unset.
		boolean isValid = false;
		String code = mValidateEt.getEditableText().toString();
		if (TextUtils.isEmpty(code)) {
			showToast("请输入验证码");
		} else if (!TextUtils.isEmpty(code) && code.equals(mValidateCode)
				&& mPhoneEt.getText().toString().equals(mValidatePhone)) {
			if (mIsOutOfDate) {
				showToast("验证码已过期，请重新获取");
			} else {
				isValid = true;
			}
		} else {
			showToast("输入的验证码不正确，请重新输入");
		}
		return isValid;
	}

	private void doGetValidate() {
		// Disabled before anything else so repeated taps cannot send several requests; re-enabled
		// below if the phone number is rejected.
		mGetValidateButton.setEnabled(false);
		String phoneNum = mPhoneEt.getText().toString();
		if (checkPhoneNumFormat(phoneNum)) {
			mSendTimeCount.start();
			getValidateCode(phoneNum);
			// Set after the request is queued; Volley delivers its reply to the main thread, so
			// the reply cannot be handled before this method returns.
			mValidatePhone = phoneNum;
			mIsOutOfDate = false;
			// An earlier expiry task is cancelled so it cannot mark the new code expired before
			// the new code's own ten minutes.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mIsOutOfDate = true;
				}
			}, VALIDATE_TIME);
		} else {
			mGetValidateButton.setEnabled(true);
		}
	}

	private boolean checkPhoneNumFormat(String phoneNum) {
		boolean isValid = false;
		if (TextUtils.isEmpty(phoneNum)) {
			showToast("请输入正确的手机号");
		} else {
			// Requires exactly 11 digits starting with 1 and a second digit from 3 to 9:
			// "13812345678" passes, while "12812345678" and "1381234567" fail.
			Pattern p = Pattern
					.compile("^1[3-9]\\d{9}$");
			Matcher m = p.matcher(phoneNum);
			if (m.matches()) {
				isValid = true;
			} else {
				showToast("请输入正确的手机号");
			}
		}
		return isValid;
	}

	/**
	 * Sends the number to the server; the reply reaches mHandler as GET_VALIDATE_SUCCESS with
	 * "checkCode", or as VALIDATE_OTHER_ERROR with the server's "errmsg" or a fixed message.
	 */
	private void getValidateCode(String phoneNum) {
		String url = "http://203.0.113.10/hicampus/mobile/user/checkcode?mobile="
				+ phoneNum;
		CustomJsonRequest request = new CustomJsonRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							String result = jsonObject.getString("result");
							if ("ok".equals(result)) {
								Message message = new Message();
								message.what = GET_VALIDATE_SUCCESS;
								message.obj = jsonObject.getString("checkCode");
								mHandler.sendMessage(message);
							} else {
								Message message = new Message();
								message.what = VALIDATE_OTHER_ERROR;
								message.obj = jsonObject.getString("errmsg");
								mHandler.sendMessage(message);
							}

						} catch (Exception e) {
							Message message = new Message();
							message.what = VALIDATE_OTHER_ERROR;
							message.obj = "验证码获取失败，请重新获取";
							mHandler.sendMessage(message);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a missing connection gives the plain network toast; other failures,
						// including other network errors, go through VALIDATE_OTHER_ERROR.
						if (error instanceof NoConnectionError) {
							mHandler.sendEmptyMessage(VALIDATE_NETWORK_ERROR);
						} else {
							Message message = new Message();
							message.what = VALIDATE_OTHER_ERROR;
							message.obj = "验证码获取失败，请重新获取";
							mHandler.sendMessage(message);
						}
					}
				});
		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * Countdown shown on the get-code button while requests are throttled; the one instance is
	 * restarted by each successful doGetValidate.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mGetValidateButton.setEnabled(true);
			mGetValidateButton.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates, so 59400 ms remaining shows "(59)".
			mGetValidateButton.setText("(" + millisUntilFinished / 1000 + ")");
		}
	}
}
