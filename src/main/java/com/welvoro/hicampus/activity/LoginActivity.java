/*
 * Login screen: the user picks a type (freshmen, student or teacher), enters an id, a password and
 * a four-digit captcha that is generated on screen and regenerated on tap. doLogin checks the
 * fields on the device and then posts them through CustomJsonRequest on the shared AppUtils
 * request queue. On a successful reply it saves the user's details and permissions to shared
 * preferences, marks the user logged in, sends a device-binding request and closes. Rejections,
 * malformed replies and network errors show a toast and dismiss the progress dialog.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText mIdEt;
    private EditText mPasswdEt;
    private EditText mCaptchaEdit;
    private TextView mCaptchaTextView;
    /**
     * The default matches the student button checked in initView, and this value is sent as
     * userType.
     */
    private String mUserType = "student";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        initView();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        mIdEt = (EditText) findViewById(R.id.user_id);
        mPasswdEt = (EditText) findViewById(R.id.passwd);
        mCaptchaEdit = (EditText) findViewById(R.id.captcha);
        mCaptchaTextView = (TextView) findViewById(R.id.captcha_text);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.user_type);
        // The listener is registered before the student button is checked at the end of initView,
        // so that check runs it and sets the student hint. Any checked id other than the two
        // student buttons counts as teacher.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.new_student == checkedId) {
                    mIdEt.setHint(R.string.hint_new_student_no);
                    mUserType = "freshmen";
                } else if (R.id.student == checkedId) {
                    mIdEt.setHint(R.string.hint_student_no);
                    mUserType = "student";
                } else {
                    mIdEt.setHint(R.string.hint_teacher_no);
                    mUserType = "teacher";
                }
            }
        });
        OnClickListenerImpl onClickListenerImpl = new OnClickListenerImpl();
        View loginBtn = findViewById(R.id.login);
        View cancelBtn = findViewById(R.id.cancel);
        View phoneRegister = findViewById(R.id.phone_register);
        loginBtn.setOnClickListener(onClickListenerImpl);
        cancelBtn.setOnClickListener(onClickListenerImpl);
        phoneRegister.setOnClickListener(onClickListenerImpl);
        RadioButton studentBtn = (RadioButton) findViewById(R.id.student);
        studentBtn.setChecked(true);
        mCaptchaTextView.setText(generateRandomCaptchaText());
        mCaptchaTextView.setOnClickListener(onClickListenerImpl);
    }

    // Binds this device and its push channel to the logged-in user
    private void uploadInfoToServer() {
        String url = "http://203.0.113.10/hicampus/rest/device/user/bind";
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", AppUtils.mBdAppId);
        params.put("appUserId", AppUtils.getSharedPreferencesManager().getUserId());
        params.put("userId", AppUtils.mBdUserId);
        params.put("channelId", AppUtils.mBdChannelId);
        params.put("requestId", AppUtils.mBdRequestId);
        params.put("appVersion", AppUtils.getVersionName(this));
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceVendor", android.os.Build.BRAND);
        params.put("imei", AppUtils.getDeviceId(this));
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        params.put("deviceType", "2");

        // The reply body is ignored and null is passed as the error listener, so the binding
        // outcome never reaches the screen.
        CustomJsonRequest sr = new CustomJsonRequest(Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                null);
        AppUtils.getRequestQueue().add(sr);
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    private String generateRandomCaptchaText() {
        // The generator is seeded with the current milliseconds, so two calls within the same
        // millisecond produce the same text.
        Random r = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        // Each pass appends one digit from 0 to 9, so leading zeros are kept: draws of 0, 7, 3, 9
        // give "0739".
        for (int i = 0; i < 4; ++i) {
            sb.append(r.nextInt(10));
        }
        return sb.toString();
    }


    private class OnClickListenerImpl implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login:
                    doLogin();
                    break;
                case R.id.cancel:
                    finish();
                    break;
                case R.id.phone_register:
                    Intent registerIntent = new Intent();
                    registerIntent.setClass(LoginActivity.this, RegisterActivity.class);
                    startActivity(registerIntent);
                    break;
                case R.id.captcha_text:
                    mCaptchaTextView.setText(generateRandomCaptchaText());
                    break;
                default:
                    break;
            }
        }

        /**
         * The checks run in order: id, password and captcha are present, then the captcha matches
         * exactly; the first failure shows a toast and stops. Nothing is trimmed, so a space-only
         * id counts as filled, and a stray space breaks the captcha match.
         */
        private void doLogin() {
            final String id = mIdEt.getText().toString();
            final String passwd = mPasswdEt.getText().toString();
            final String captcha = mCaptchaEdit.getText().toString();
            if (TextUtils.isEmpty(id)) {
                String hint = "";
                if ("freshmen".equals(mUserType)) {
                    hint = getString(R.string.hint_new_student_no);
                } else if ("student".equals(mUserType)) {
                    hint = getString(R.string.hint_student_no);
                } else {
                    hint = getString(R.string.hint_teacher_no);
                }
                showToast(hint);
            } else if (TextUtils.isEmpty(passwd)) {
                showToast(getString(R.string.hint_passwd));
            } else if (TextUtils.isEmpty(captcha)) {
                showToast(getString(R.string.hint_captcha));
            } else if (!captcha.equals(mCaptchaTextView.getText().toString())) {
                showToast(getString(R.string.msg_captcha_error));
            } else {
                // The dialog is shown before the request, and every reply and error path below
                // dismisses it.
                AppUtils.showProgressDialog(LoginActivity.this, false);

                String url = "http://203.0.113.10/hicampus//mobile/user/login";
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", id);
                params.put("password", passwd);
                params.put("userType", mUserType);

                CustomJsonRequest sr = new CustomJsonRequest(Request.Method.POST,
                        url,
                        params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Success needs result "ok" and a "return" field that is absent or
                                // not "false". "ok" with return "false", or any other result,
                                // shows the server's errmsg. A missing result or errmsg throws
                                // JSONException, which leads to the generic failure toast.
                                try {
                                    String result = response.getString("result");
                                    if ("ok".equals(result)) {
                                        if (response.has("return")
                                                && "false".equals(response.getString("return"))) {
                                            AppUtils.dismissProgressDialog();
                                            showToast(response.getString("errmsg"));
                                        } else {
                                            // Each optional field defaults to an empty string.
                                            // LifeFragment.getFunctions splits the permissions
                                            // text on commas, and an empty value there means no
                                            // function tiles.
                                            String userId = "";
                                            if (response.has("userid")) {
                                                userId = response.getString("userid");
                                            }

                                            String username = "";
                                            if (response.has("name")) {
                                                username = response.getString("name");
                                            }

                                            String permissions = "";
                                            if (response.has("permissions")) {
                                                permissions = response.getString("permissions");
                                            }

                                            // Everything is saved before setLogined(true) and
                                            // before uploadInfoToServer, which reads the saved
                                            // user id.
                                            AppUtils.getSharedPreferencesManager().saveUserId(userId);
                                            AppUtils.getSharedPreferencesManager().saveUserName(username);
                                            AppUtils.getSharedPreferencesManager().savePassword(passwd);
                                            AppUtils.getSharedPreferencesManager().saveUserType(mUserType);
                                            AppUtils.getSharedPreferencesManager().savePermissions(permissions);
                                            AppUtils.getSharedPreferencesManager().setLogined(true);

                                            AppUtils.dismissProgressDialog();
                                            showToast("登陆成功");
                                            // The binding request is only queued, so finishing
                                            // right after does not stop it from being sent.
                                            uploadInfoToServer();
                                            finish();
                                        }
                                    } else {
                                        AppUtils.dismissProgressDialog();
                                        showToast(response.getString("errmsg"));
                                    }
                                } catch (JSONException e) {
                                    AppUtils.dismissProgressDialog();
                                    showToast("登陆失败");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Reached on network or HTTP failures, where no JSON reply is
                                // parsed.
                                showToast("登陆失败");
                                AppUtils.dismissProgressDialog();
                            }
                        });

                AppUtils.getRequestQueue().add(sr);
            }
        }
    }

}
