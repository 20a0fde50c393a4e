/*
 * Drives the online registration screen: it shows the freshman's department, major, class and
 * ticket number and marks which registration steps are done. onCreate binds the views, then
 * fetches base info keyed by the stored user id. Only a successful base-info load triggers the
 * register-status request; a failed one closes the screen. The status reply is a JSON array of
 * typed entries, which sets each step's completed tick and selected state and decides whether the
 * dormitory and spare steps can be entered. The status is fetched again by the refresh button and
 * in onNewIntent, without reloading base info.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanBaseInfo;
import com.welvoro.hicampus.entity.FreshmanRegisterStatusInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each clickable step registers this activity as its listener; the payment view gets no listener
 * and only reflects state.
 */
public class FreshmanOnlineRegisterActivity extends Activity implements View.OnClickListener {

    private Button mBackButton;
    private TextView mTitleTextView;
    private Button mRefreshButton;
    private TextView mDepartmentNameTextView;
    private TextView mMajorNameTextView;
    private TextView mClassNameTextView;
    private TextView mStudentNoTextView;
    /**
     * The step entries below each have a matching completed icon, found by id in the
     * setXxxStepStatus methods, and are enabled or disabled separately from that status.
     */
    private View mFreshmanInfoButton;
    private View mPaymentButton;
    private View mDormitoryButton;
    private View mSpareButton;
    private View mQuestionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_online_register);
        initComponents();
        loadBaseInfo();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        String userName = AppUtils.getSharedPreferencesManager().getUserName();
        if (userName != null && userName.length() > 0) {
            mTitleTextView.append("-" + userName);
        }
        mRefreshButton = (Button) findViewById(R.id.refresh_btn);
        mRefreshButton.setOnClickListener(this);
        mDepartmentNameTextView = (TextView) findViewById(R.id.department_name_text);
        mMajorNameTextView = (TextView) findViewById(R.id.major_name_text);
        mClassNameTextView = (TextView) findViewById(R.id.class_name_text);
        mStudentNoTextView = (TextView) findViewById(R.id.student_no_text);
        mFreshmanInfoButton = findViewById(R.id.freshman_info_btn);
        mFreshmanInfoButton.setOnClickListener(this);
        mPaymentButton = findViewById(R.id.payment_btn);
        mDormitoryButton = findViewById(R.id.dormitory_btn);
        mDormitoryButton.setOnClickListener(this);
        mSpareButton = findViewById(R.id.spare_btn);
        mSpareButton.setOnClickListener(this);
        mQuestionButton = findViewById(R.id.question_btn);
        mQuestionButton.setOnClickListener(this);

        // Payment, dormitory and spare start disabled. onLoadRegisterStatusSuccess can later
        // enable dormitory and spare once both info filling and payment are reported done.
        setPaymentStepEnabled(false);
        setDormitoryStepEnabled(false);
        setSpareStepEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the status is reloaded here, so the base info already on screen stays as it is.
        loadRegisterStatus();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mRefreshButton) {
            loadRegisterStatus();
        } else if (v == mFreshmanInfoButton) {
            // Passes FROM_FRESHMAN_ONLINE_REGISTER where the home screen passes FROM_FRESHMAN_MAIN
            // to the same factory.
            Intent intent = FreshmanBaseInfoActivity.createIntent(this, FreshmanBaseInfoActivity.FROM_FRESHMAN_ONLINE_REGISTER);
            startActivity(intent);
        } else if (v == mDormitoryButton) {
            startActivity(new Intent(this, FreshmanRoomsActivity.class));
        } else if (v == mSpareButton) {
            startActivity(new Intent(this, FreshmanSpareActivity.class));
        } else if (v == mQuestionButton) {
            Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_questions),
                    Consts.WebUrlContentType.FRESHMAN_CONTACT);
            startActivity(intent);
        }
    }

    private void setFreshmanInfoStepStatus(boolean completed) {
        // A completed step shows its tick icon and puts the entry in the selected state. An
        // incomplete step hides the icon with GONE, so the icon takes no space.
        findViewById(R.id.freshman_info_completed_icon).setVisibility(completed ? View.VISIBLE : View.GONE);
        mFreshmanInfoButton.setSelected(completed);
    }

    private void setPaymentStepStatus(boolean completed) {
        findViewById(R.id.payment_completed_icon).setVisibility(completed ? View.VISIBLE : View.GONE);
        mPaymentButton.setSelected(completed);
    }

    private void setDormitoryStepStatus(boolean completed) {
        findViewById(R.id.dormitory_completed_icon).setVisibility(completed ? View.VISIBLE : View.GONE);
        mDormitoryButton.setSelected(completed);
    }

    private void setSpareStepStatus(boolean completed) {
        findViewById(R.id.spare_completed_icon).setVisibility(completed ? View.VISIBLE : View.GONE);
        mSpareButton.setSelected(completed);
    }

    private void setFreshmanInfoStepEnabled(boolean enabled) {
        mFreshmanInfoButton.setEnabled(enabled);
    }

    private void setPaymentStepEnabled(boolean enabled) {
        mPaymentButton.setEnabled(enabled);
    }

    private void setDormitoryStepEnabled(boolean enabled) {
        mDormitoryButton.setEnabled(enabled);
    }

    private void setSpareStepEnabled(boolean enabled) {
        mSpareButton.setEnabled(enabled);
    }

    private void loadBaseInfo() {
        AppUtils.showProgressDialog(this, false);
        // The stored user id is sent as the admissionTicketId query parameter; the status request
        // uses the same value.
        String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/baseInfo/get?admissionTicketId="
                + admissionTicketId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This is a single-pass block. A break after a handled outcome skips the generic
                // failure below it, while a null Gson result or a swallowed JSONException falls
                // through to it.
                do {
                    try {
                        String result = response.getString("result");
                        // A non-ok result reports the server's errmsg; a missing errmsg throws and
                        // ends in the generic message.
                        if (!"ok".equals(result)) {
                            String message = response.getString("errmsg");
                            onLoadBaseInfoFailure(message);
                            break;
                        }
                        String data = response.getString("data");
                        Gson gson = new GsonBuilder().create();
                        FreshmanBaseInfo baseInfo = gson.fromJson(data, FreshmanBaseInfo.class);
                        // A null parse result is treated like malformed data and reaches the
                        // generic failure, which also closes the screen.
                        if (baseInfo != null) {
                            onLoadBaseInfoSuccess(baseInfo);
                            break;
                        }
                    } catch (JSONException e) {
                    }
                    onLoadBaseInfoFailure();
                } while (false);
                // Reached on every branch, so the dialog opened by loadBaseInfo is always closed
                // once a reply arrives.
                AppUtils.dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadBaseInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonRequest request =
                new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadBaseInfoSuccess(FreshmanBaseInfo baseInfo) {
        // Status loading is chained here, so it runs only after base info loads. It is queued
        // before the text fields are filled, and its reply arrives later on its own callback.
        loadRegisterStatus();
        setData(baseInfo);
    }

    private void onLoadBaseInfoFailure() {
        onLoadBaseInfoFailure("加载数据失败");
    }

    private void onLoadBaseInfoFailure(String message) {
        // Any base-info failure closes the screen after the toast, so the screen is never left
        // without base info.
        showToast(message);
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    private void setData(FreshmanBaseInfo baseInfo) {
        mDepartmentNameTextView.setText(baseInfo.getDepartmentName());
        mMajorNameTextView.setText(baseInfo.getMajorName());
        mClassNameTextView.setText(baseInfo.getClassName());
        // The student-number field shows the admission ticket id taken from the reply.
        mStudentNoTextView.setText(baseInfo.getAdmissionTicketId());
    }

    private void loadRegisterStatus() {
        AppUtils.showProgressDialog(this, false);
        String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/registerStatus/get?admissionTicketId="
                + admissionTicketId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                do {
                    try {
                        String result = response.getString("result");
                        // Here the ok branch comes first. Each array element is read as a JSON
                        // string and parsed by Gson into one status entry, kept in server order.
                        if ("ok".equals(result)) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            List<FreshmanRegisterStatusInfo> registerStatusList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String json = jsonArray.getString(i);
                                // A new Gson is built for each element; it keeps no state between
                                // iterations.
                                Gson gson = new GsonBuilder().create();
                                FreshmanRegisterStatusInfo registerStatus = gson.fromJson(json, FreshmanRegisterStatusInfo.class);
                                registerStatusList.add(registerStatus);
                            }
                            onLoadRegisterStatusSuccess(registerStatusList);
                            break;
                        }
                        // A non-ok result reports errmsg and breaks. Only a JSONException, such as
                        // a missing result, data or errmsg or a data field that is not an array,
                        // is logged and falls through to the generic failure.
                        String message = response.getString("errmsg");
                        onLoadRegisterStatusFailure(message);
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onLoadRegisterStatusFailure();
                } while (false);
                AppUtils.dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadRegisterStatusFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonRequest request =
                new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadRegisterStatusSuccess(List<FreshmanRegisterStatusInfo> registerStatusList) {
        // The four flags default to false, so a step with no entry in the list counts as not done
        // when the gates below are computed.
        boolean isFill = false;
        boolean isFee = false;
        boolean isRoomSelected = false;
        boolean isSpareSelected = false;
        // All four ticks are cleared first, so a refresh never keeps a stale tick from an earlier
        // reply.
        setFreshmanInfoStepStatus(false);
        setPaymentStepStatus(false);
        setDormitoryStepStatus(false);
        setSpareStepStatus(false);
        // Each entry whose type matches one of the four known strings applies its flag. Unknown
        // types are ignored, and if a type appears twice the later entry wins.
        for (FreshmanRegisterStatusInfo registerStatus : registerStatusList) {
            String type = registerStatus.getType();
            if ("fill".equals(type)) {
                setFreshmanInfoStepStatus(registerStatus.isStatus());
                isFill = registerStatus.isStatus();
            } else if ("fee".equals(type)) {
                setPaymentStepStatus(registerStatus.isStatus());
                isFee = registerStatus.isStatus();
            } else if ("selectRooms".equals(type)) {
                setDormitoryStepStatus(registerStatus.isStatus());
                isRoomSelected = registerStatus.isStatus();
            } else if ("selectSpares".equals(type)) {
                setSpareStepStatus(registerStatus.isStatus());
                isSpareSelected = registerStatus.isStatus();
            }
        }
        // Dormitory and spare open only after both info filling and payment are done, and each
        // closes again once it is completed. Example: fill=true, fee=true, selectRooms=true,
        // selectSpares=false enables spare only; fee=false disables both.
        if (isFill && isFee) {
            setDormitoryStepEnabled(!isRoomSelected);
            setSpareStepEnabled(!isSpareSelected);
        } else {
            setDormitoryStepEnabled(false);
            setSpareStepEnabled(false);
        }
    }

    private void onLoadRegisterStatusFailure() {
        onLoadRegisterStatusFailure("加载数据失败");
    }

    private void onLoadRegisterStatusFailure(String message) {
        // Unlike a base-info failure, a status failure only shows a toast and keeps the screen
        // open, leaving the step display from the last successful load unchanged.
        showToast(message);
    }

}
