/*
 * Shows and submits the middle school and high school history of the signed-in freshman. onCreate
 * binds twelve input fields, each with its own error label, then fetches the saved record by the
 * stored user id and fills the fields with its non-null values. The four date fields open a date
 * picker, and the chosen date is written back in yyyy-MM-dd form. The other fields are trimmed
 * when they lose focus. Pressing complete checks that every field is non-blank, compares the input
 * with the loaded record, and posts the form only when something differs; either way the user ends
 * on the page chosen by the "from" extra.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanEducationInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新生登记-学业信息页面
 */
public class FreshmanEducationInfoActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        View.OnFocusChangeListener {

    /**
     * Text used to seed the date picker when the clicked date field is empty; it is parsed with
     * mSdf, so it must match the yyyy-MM-dd pattern.
     */
    private static final String DEFAULT_BIRTHDAY = "2000-01-01";

    // action bar
    private Button mBackButton;
    /**
     * Starts tryToCommit when clicked; the back button beside it only finishes the page, with no
     * save and no change check.
     */
    private Button mCompleteButton;

    /**
     * The four date fields get click listeners and are filled only through the picker; the other
     * eight get the focus listener that trims them. Each field pairs with the error label of the
     * same stem below.
     */
    private EditText mMiddleSchoolStartDateEdit;
    private EditText mMiddleSchoolEndDateEdit;
    private EditText mMiddleSchoolNameEdit;
    private EditText mMiddleSchoolRefereeEdit;
    private EditText mMiddleSchoolTelEdit;
    private EditText mMiddleSchoolLeaderInfoEdit;
    private EditText mHighSchoolStartDateEdit;
    private EditText mHighSchoolEndDateEdit;
    private EditText mHighSchoolNameEdit;
    private EditText mHighSchoolRefereeEdit;
    private EditText mHighSchoolTelEdit;
    private EditText mHighSchoolLeaderInfoEdit;

    // error text view
    private TextView mMiddleSchoolStartDateErrorTextView;
    /**
     * Each label stays hidden until isEditTextEmpty shows it with a message; restoreFromErrors
     * hides all of them again before every validation pass.
     */
    private TextView mMiddleSchoolEndDateErrorTextView;
    private TextView mMiddleSchoolNameErrorTextView;
    private TextView mMiddleSchoolRefereeErrorTextView;
    private TextView mMiddleSchoolTelErrorTextView;
    private TextView mMiddleSchoolLeaderInfoErrorTextView;
    private TextView mHighSchoolStartDateErrorTextView;
    private TextView mHighSchoolEndDateErrorTextView;
    private TextView mHighSchoolNameErrorTextView;
    private TextView mHighSchoolRefereeErrorTextView;
    private TextView mHighSchoolTelErrorTextView;
    private TextView mHighSchoolLeaderInfoErrorTextView;

    /**
     * Shared by formatDate and showDatePicker, so text written into a date field can be parsed
     * back when the picker is reopened for that field.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Record from the last successful load, kept as the baseline for isDataChanged; null until a
     * load succeeds.
     */
    private FreshmanEducationInfo mLoadedEducationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_educationinfo);

        // Views must be bound before loadEducationInfo, because its response handler writes into
        // them through setData.
        initComponents();
        loadEducationInfo();
    }

    /**
     * 初始化页面上的UI组件
     */
    private void initComponents() {

        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mCompleteButton = (Button) findViewById(R.id.complete_btn);
        mCompleteButton.setOnClickListener(this);

        // Date fields react to clicks rather than focus, so each tap on one opens the picker.
        mMiddleSchoolStartDateEdit = (EditText) findViewById(R.id.middle_school_start_date_edit);
        mMiddleSchoolStartDateEdit.setOnClickListener(this);
        mMiddleSchoolEndDateEdit = (EditText) findViewById(R.id.middle_school_end_date_edit);
        mMiddleSchoolEndDateEdit.setOnClickListener(this);
        mMiddleSchoolNameEdit = (EditText) findViewById(R.id.middle_school_name_edit);
        mMiddleSchoolNameEdit.setOnFocusChangeListener(this);
        mMiddleSchoolRefereeEdit = (EditText) findViewById(R.id.middle_school_referee_edit);
        mMiddleSchoolRefereeEdit.setOnFocusChangeListener(this);
        mMiddleSchoolTelEdit = (EditText) findViewById(R.id.middle_school_tel_edit);
        mMiddleSchoolTelEdit.setOnFocusChangeListener(this);
        mMiddleSchoolLeaderInfoEdit = (EditText) findViewById(R.id.middle_school_leader_info_edit);
        mMiddleSchoolLeaderInfoEdit.setOnFocusChangeListener(this);
        mHighSchoolStartDateEdit = (EditText) findViewById(R.id.high_school_start_date_edit);
        mHighSchoolStartDateEdit.setOnClickListener(this);
        mHighSchoolEndDateEdit = (EditText) findViewById(R.id.high_school_end_date_edit);
        mHighSchoolEndDateEdit.setOnClickListener(this);
        mHighSchoolNameEdit = (EditText) findViewById(R.id.high_school_name_edit);
        mHighSchoolNameEdit.setOnFocusChangeListener(this);
        mHighSchoolRefereeEdit = (EditText) findViewById(R.id.high_school_referee_edit);
        mHighSchoolRefereeEdit.setOnFocusChangeListener(this);
        mHighSchoolTelEdit = (EditText) findViewById(R.id.high_school_tel_edit);
        mHighSchoolTelEdit.setOnFocusChangeListener(this);
        mHighSchoolLeaderInfoEdit = (EditText) findViewById(R.id.high_school_leader_info_edit);
        mHighSchoolLeaderInfoEdit.setOnFocusChangeListener(this);

        mMiddleSchoolStartDateErrorTextView = (TextView) findViewById(R.id.middle_school_start_date_error_text);
        mMiddleSchoolEndDateErrorTextView = (TextView) findViewById(R.id.middle_school_end_date_error_text);
        mMiddleSchoolNameErrorTextView = (TextView) findViewById(R.id.middle_school_name_error_text);
        mMiddleSchoolRefereeErrorTextView = (TextView) findViewById(R.id.middle_school_referee_error_text);
        mMiddleSchoolTelErrorTextView = (TextView) findViewById(R.id.middle_school_tel_error_text);
        mMiddleSchoolLeaderInfoErrorTextView = (TextView) findViewById(R.id.middle_school_leader_info_error_text);
        mHighSchoolStartDateErrorTextView = (TextView) findViewById(R.id.high_school_start_date_error_text);
        mHighSchoolEndDateErrorTextView = (TextView) findViewById(R.id.high_school_end_date_error_text);
        mHighSchoolNameErrorTextView = (TextView) findViewById(R.id.high_school_name_error_text);
        mHighSchoolRefereeErrorTextView = (TextView) findViewById(R.id.high_school_referee_error_text);
        mHighSchoolTelErrorTextView = (TextView) findViewById(R.id.high_school_tel_error_text);
        mHighSchoolLeaderInfoErrorTextView = (TextView) findViewById(R.id.high_school_leader_info_error_text);
    }

    @Override
    public void onClick(View v) {
        // Compares view references, so only the exact views bound in initComponents are matched;
        // other clicks are ignored.
        if (v == mBackButton) {
            finish();
        } else if (v == mCompleteButton) {
            tryToCommit();
        } else if (v == mMiddleSchoolStartDateEdit) {
            showDatePicker(mMiddleSchoolStartDateEdit);
        } else if (v == mMiddleSchoolEndDateEdit) {
            showDatePicker(mMiddleSchoolEndDateEdit);
        } else if (v == mHighSchoolStartDateEdit) {
            showDatePicker(mHighSchoolStartDateEdit);
        } else if (v == mHighSchoolEndDateEdit) {
            showDatePicker(mHighSchoolEndDateEdit);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String date = formatDate(year, monthOfYear, dayOfMonth);
        // showDatePicker tagged the DatePicker with the EditText that opened it, and a reference
        // comparison picks the field to fill. A tag matching none of the four is ignored.
        Object tag = view.getTag();
        if (tag == mMiddleSchoolStartDateEdit) {
            mMiddleSchoolStartDateEdit.setText(date);
        } else if (tag == mMiddleSchoolEndDateEdit) {
            mMiddleSchoolEndDateEdit.setText(date);
        } else if (tag == mHighSchoolStartDateEdit) {
            mHighSchoolStartDateEdit.setText(date);
        } else if (tag == mHighSchoolEndDateEdit) {
            mHighSchoolEndDateEdit.setText(date);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 获得焦点时光标移到末尾，失去焦点时去除首尾空白
        if (v instanceof EditText) {
            EditText editText = (EditText) v;
            // On focus gain the cursor goes to the length of the trimmed text. On focus loss the
            // field is rewritten with the trimmed text, so " Third School " becomes "Third School"
            // before validation or comparison.
            String text = editText.getText().toString().trim();
            if (hasFocus) {
                editText.setSelection(text.length());
            } else {
                editText.setText(text);
            }
        }
    }

    /**
     * monthOfYear is zero-based, as DatePicker reports it, so (2015, 8, 1) gives "2015-09-01". The
     * calendar starts at the current time, but only the date part reaches the yyyy-MM-dd output.
     */
    private String formatDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Date date = calendar.getTime();
        String dateStr = mSdf.format(date);
        return dateStr;
    }

    private void showDatePicker(EditText editText) {
        // These stay zero if the text cannot be parsed, and the dialog is then opened with those
        // values.
        int year = 0;
        int month = 0;
        int day = 0;

        String dateStr = editText.getText().toString();
        // An empty field opens the picker at DEFAULT_BIRTHDAY, which parses to year 2000, month
        // index 0 and day 1.
        if (dateStr.length() == 0) {
            dateStr = DEFAULT_BIRTHDAY;
        }
        try {
            Date date = mSdf.parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
        }

        DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);
        // Tagging the picker with the field lets the single onDateSet callback know which of the
        // four date fields to fill.
        dialog.getDatePicker().setTag(editText);
        dialog.show();
    }

    /**
     * 尝试加载用户学业信息
     */
    private void loadEducationInfo() {
        // The progress dialog is dismissed on every exit path of both listeners below.
        AppUtils.showProgressDialog(this, false);

        // The stored user id is sent as the admissionTicketId query parameter.
        String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/educationHistory/get?admissionTicketId="
                + admissionTicketId;
        // The GET request carries no body parameters.
        Map<String, String> params = null;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any result other than "ok" shows the server's errmsg and closes the page. A
                    // missing key throws JSONException and falls through to the generic failure
                    // below.
                    String result = response.getString("result");
                    if (!"ok".equals(result)) {
                        String message = response.getString("errmsg");
                        onLoadEducationInfoFailure(message);
                        AppUtils.dismissProgressDialog();
                        return;
                    }
                    String data = response.getString("data");
                    Gson gson = new GsonBuilder().create();
                    // When data is JSON null, getString yields the text "null" and Gson turns it
                    // into null, so control falls through to the generic failure.
                    FreshmanEducationInfo educationInfo = gson.fromJson(data, FreshmanEducationInfo.class);
                    if (educationInfo != null) {
                        onLoadEducationInfoSuccess(educationInfo);
                        AppUtils.dismissProgressDialog();
                        return;
                    }
                } catch (JSONException e) {
                }
                // Reached after a JSONException or a null record.
                onLoadEducationInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors get the same generic message and close the page, like an
                // unreadable response.
                onLoadEducationInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        // Queued on the shared application queue; the listeners run later on the main thread,
        // after onCreate has returned.
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, params, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * 当成功加载用户学业信息时，显示用户学业信息
     */
    private void onLoadEducationInfoSuccess(FreshmanEducationInfo educationInfo) {
        // Stored before the fields are filled, so isDataChanged compares later edits with the
        // server values.
        mLoadedEducationInfo = educationInfo;
        setData(educationInfo);

    }

    /**
     * 当加载用户学业信息失败时，显示错误信息
     */
    private void onLoadEducationInfoFailure(String message) {
        // Each load failure closes the page right after the toast, so the form cannot be submitted
        // without first trying a load.
        showToast(message);
        finish();
    }

    /**
     * 当加载用户学业信息失败时，显示错误信息
     */
    private void onLoadEducationInfoFailure() {
        // Used when the response gives no server message, or when the request itself failed.
        onLoadEducationInfoFailure("获取数据失败");
    }

    /**
     * 显示提示信息
     */
    private void showToast(String message) {
        // The application context keeps the toast independent of this activity, which is finishing
        // when the toast is shown after a load failure.
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示学业信息
     */
    private void setData(FreshmanEducationInfo educationInfo) {
        // Null values leave the field untouched, so fields missing from the record stay empty
        // instead of showing "null".
        String middleSchoolStartDate = educationInfo.getMiddleSchoolStartDate();
        if (middleSchoolStartDate != null) {
            mMiddleSchoolStartDateEdit.setText(middleSchoolStartDate);
        }

        String middleSchoolEndDate = educationInfo.getMiddleSchoolEndDate();
        if (middleSchoolEndDate != null) {
            mMiddleSchoolEndDateEdit.setText(middleSchoolEndDate);
        }

        String middleSchoolName = educationInfo.getMiddleSchoolName();
        if (middleSchoolName != null) {
            mMiddleSchoolNameEdit.setText(middleSchoolName);
        }

        String middleSchoolReferee = educationInfo.getMiddleSchoolReferee();
        if (middleSchoolReferee != null) {
            mMiddleSchoolRefereeEdit.setText(middleSchoolReferee);
        }

        String middleSchoolTel = educationInfo.getMiddleSchoolTel();
        if (middleSchoolTel != null) {
            mMiddleSchoolTelEdit.setText(middleSchoolTel);
        }

        String middleSchoolLeaderInfo = educationInfo.getMiddleSchoolLeaderInfo();
        if (middleSchoolLeaderInfo != null) {
            mMiddleSchoolLeaderInfoEdit.setText(middleSchoolLeaderInfo);
        }

        String highSchoolStartDate = educationInfo.getHighSchoolStartDate();
        if (highSchoolStartDate != null) {
            mHighSchoolStartDateEdit.setText(highSchoolStartDate);
        }

        String highSchoolEndDate = educationInfo.getHighSchoolEndDate();
        if (highSchoolEndDate != null) {
            mHighSchoolEndDateEdit.setText(highSchoolEndDate);
        }

        String highSchoolName = educationInfo.getHighSchoolName();
        if (highSchoolName != null) {
            mHighSchoolNameEdit.setText(highSchoolName);
        }

        String highSchoolReferee = educationInfo.getHighSchoolReferee();
        if (highSchoolReferee != null) {
            mHighSchoolRefereeEdit.setText(highSchoolReferee);
        }

        String highSchoolTel = educationInfo.getHighSchoolTel();
        if (highSchoolTel != null) {
            mHighSchoolTelEdit.setText(highSchoolTel);
        }

        String highSchoolLeaderInfo = educationInfo.getHighSchoolLeaderInfo();
        if (highSchoolLeaderInfo != null) {
            mHighSchoolLeaderInfoEdit.setText(highSchoolLeaderInfo);
        }
    }

    /**
     * 清除所有错误
     */
    private void restoreFromErrors() {
        // The selected state is the error highlight set by isEditTextEmpty. Clearing it and hiding
        // every label resets the form before a new validation pass.
        mMiddleSchoolStartDateEdit.setSelected(false);
        mMiddleSchoolEndDateEdit.setSelected(false);
        mMiddleSchoolNameEdit.setSelected(false);
        mMiddleSchoolRefereeEdit.setSelected(false);
        mMiddleSchoolTelEdit.setSelected(false);
        mMiddleSchoolLeaderInfoEdit.setSelected(false);
        mHighSchoolStartDateEdit.setSelected(false);
        mHighSchoolEndDateEdit.setSelected(false);
        mHighSchoolNameEdit.setSelected(false);
        mHighSchoolRefereeEdit.setSelected(false);
        mHighSchoolTelEdit.setSelected(false);
        mHighSchoolLeaderInfoEdit.setSelected(false);

        mMiddleSchoolStartDateErrorTextView.setVisibility(View.GONE);
        mMiddleSchoolEndDateErrorTextView.setVisibility(View.GONE);
        mMiddleSchoolNameErrorTextView.setVisibility(View.GONE);
        mMiddleSchoolRefereeErrorTextView.setVisibility(View.GONE);
        mMiddleSchoolTelErrorTextView.setVisibility(View.GONE);
        mMiddleSchoolLeaderInfoErrorTextView.setVisibility(View.GONE);
        mHighSchoolStartDateErrorTextView.setVisibility(View.GONE);
        mHighSchoolEndDateErrorTextView.setVisibility(View.GONE);
        mHighSchoolNameErrorTextView.setVisibility(View.GONE);
        mHighSchoolRefereeErrorTextView.setVisibility(View.GONE);
        mHighSchoolTelErrorTextView.setVisibility(View.GONE);
        mHighSchoolLeaderInfoErrorTextView.setVisibility(View.GONE);
    }

    /**
     * 验证数据
     *
     * @return true-数据无误
     */
    private boolean validateInput() {
        // 首先重置所有错误
        restoreFromErrors();

        // Checks run top to bottom and stop at the first blank field, so at most one error label
        // is visible and focus lands on that field. If only the two school names are blank, only
        // the middle school name is flagged.
        if (isEditTextEmpty(mMiddleSchoolStartDateEdit, mMiddleSchoolStartDateErrorTextView, "请输入初中起始日期")) {
            return false;
        }

        if (isEditTextEmpty(mMiddleSchoolEndDateEdit, mMiddleSchoolEndDateErrorTextView, "请输入初中结束日期")) {
            return false;
        }

        if (isEditTextEmpty(mMiddleSchoolNameEdit, mMiddleSchoolNameErrorTextView, "请输入学校名称")) {
            return false;
        }

        if (isEditTextEmpty(mMiddleSchoolRefereeEdit, mMiddleSchoolRefereeErrorTextView, "请输入证明人")) {
            return false;
        }

        if (isEditTextEmpty(mMiddleSchoolTelEdit, mMiddleSchoolTelErrorTextView, "请输入学校联系电话")) {
            return false;
        }

        if (isEditTextEmpty(mMiddleSchoolLeaderInfoEdit, mMiddleSchoolLeaderInfoErrorTextView, "请输入担任学生干部情况")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolStartDateEdit, mHighSchoolStartDateErrorTextView, "请输入高中起始日期")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolEndDateEdit, mHighSchoolEndDateErrorTextView, "请输入高中结束日期")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolNameEdit, mHighSchoolNameErrorTextView, "请输入学校名称")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolRefereeEdit, mHighSchoolRefereeErrorTextView, "请输入证明人")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolTelEdit, mHighSchoolTelErrorTextView, "请输入学校联系电话")) {
            return false;
        }

        if (isEditTextEmpty(mHighSchoolLeaderInfoEdit, mHighSchoolLeaderInfoErrorTextView, "请输入担任学生干部情况")) {
            return false;
        }

        // Reached only when all twelve fields hold non-blank text.
        return true;
    }

    private boolean isEditTextEmpty(EditText editText, TextView errorMessageTextView, String errorMessage) {
        // Whitespace-only text counts as empty because of the trim.
        String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            errorMessageTextView.setText(errorMessage);
            errorMessageTextView.setVisibility(View.VISIBLE);
            // setSelected marks the field with the highlight that restoreFromErrors later clears;
            // requestFocus moves the user to it.
            editText.setSelected(true);
            editText.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * 数据是否已被修改过
     *
     * @return true-已被修改过
     */
    private boolean isDataChanged() {
        // With no loaded baseline the form counts as changed and is posted.
        if (mLoadedEducationInfo == null) {
            return true;
        }
        // One differing field is enough; the fields after it are not checked.
        if (!compareValue(mMiddleSchoolStartDateEdit, mLoadedEducationInfo.getMiddleSchoolStartDate())) {
            return true;
        }
        if (!compareValue(mMiddleSchoolEndDateEdit, mLoadedEducationInfo.getMiddleSchoolEndDate())) {
            return true;
        }
        if (!compareValue(mMiddleSchoolNameEdit, mLoadedEducationInfo.getMiddleSchoolName())) {
            return true;
        }
        if (!compareValue(mMiddleSchoolRefereeEdit, mLoadedEducationInfo.getMiddleSchoolReferee())) {
            return true;
        }
        if (!compareValue(mMiddleSchoolTelEdit, mLoadedEducationInfo.getMiddleSchoolTel())) {
            return true;
        }
        if (!compareValue(mMiddleSchoolLeaderInfoEdit, mLoadedEducationInfo.getMiddleSchoolLeaderInfo())) {
            return true;
        }
        if (!compareValue(mHighSchoolStartDateEdit, mLoadedEducationInfo.getHighSchoolStartDate())) {
            return true;
        }
        if (!compareValue(mHighSchoolEndDateEdit, mLoadedEducationInfo.getHighSchoolEndDate())) {
            return true;
        }
        if (!compareValue(mHighSchoolNameEdit, mLoadedEducationInfo.getHighSchoolName())) {
            return true;
        }
        if (!compareValue(mHighSchoolRefereeEdit, mLoadedEducationInfo.getHighSchoolReferee())) {
            return true;
        }
        if (!compareValue(mHighSchoolTelEdit, mLoadedEducationInfo.getHighSchoolTel())) {
            return true;
        }
        if (!compareValue(mHighSchoolLeaderInfoEdit, mLoadedEducationInfo.getHighSchoolLeaderInfo())) {
            return true;
        }
        return false;
    }

    private boolean compareValue(EditText editText, String value) {
        String text = editText.getText().toString().trim();
        // Both sides are trimmed, and a null stored value counts as empty. So an empty field
        // matches null, "abc " matches "abc", and "ABC" does not match "abc".
        return text.equals(value != null ? value.trim() : "");
    }

    private void tryToCommit() {
        // Validation runs first, so an incomplete form is neither posted nor used to skip to the
        // next page.
        if (!validateInput()) {
            return;
        }
        // An unchanged form sends no request and goes straight to the next page.
        if (!isDataChanged()) {
            onCommitNotNeeded();
            return;
        }
        // Dismissed in every branch of both listeners below.
        AppUtils.showProgressDialog(this, false);
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/educationHistory/add";
        // Params are built once, from the field text as it stands when the form is submitted.
        Map<String, String> params = createCommitParams();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    // Only an explicit "ok" counts as success. Any other result, a missing key or
                    // a network error shows the failure toast and leaves the form open to try
                    // again.
                    if ("ok".equals(result)) {
                        onCommitSuccess();
                        AppUtils.dismissProgressDialog();
                        return;
                    }
                } catch (JSONException e) {
                }
                onCommitFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCommitFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, url, params, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * 提交时已无需再提交，因为数据未变化
     */
    private void onCommitNotNeeded() {
        // Same destination as a successful post, but without the confirmation dialog.
        jumpToNextPage();
    }

    /**
     * 当提交用户学业信息成功时
     */
    private void onCommitSuccess() {
        // The dialog cannot be cancelled, so the user can leave it only through the confirm
        // button, which moves to the next page.
        new AlertDialog(this).builder().setMsg("登记信息提交成功").setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToNextPage();
            }
        }).show();
    }

    /**
     * 当提交用户学业信息失败时，显示错误信息
     */
    private void onCommitFailure() {
        // The page stays open with the input intact, so the user can press complete again.
        showToast("提交失败");
    }

    /**
     * 根据来源跳转到下一页面
     */
    private void jumpToNextPage() {
        // Only the online and on-site register sources map to their own pages. A missing extra or
        // any other value goes to the freshman main page.
        int from = getIntent().getIntExtra("from", FreshmanBaseInfoActivity.FROM_FRESHMAN_MAIN);
        Class clazz;
        if (from == FreshmanBaseInfoActivity.FROM_FRESHMAN_ONLINE_REGISTER) {
            clazz = FreshmanOnlineRegisterActivity.class;
        } else if (from == FreshmanBaseInfoActivity.FROM_FRESHMAN_SITE_REGISTER) {
            clazz = FreshmanSiteRegisterActivity.class;
        } else {
            clazz = FreshmanMainActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        // If the target activity is already in the task, CLEAR_TOP removes the activities above
        // it, including this one. SINGLE_TOP then delivers the intent to that existing instance
        // instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // No finish call follows; whether this page leaves the back stack depends only on the
        // flags above.
        startActivity(intent);
    }

    /**
     * 创建提交此页面数据所需的参数
     */
    private Map<String, String> createCommitParams() {
        // Keys must match what the add endpoint reads; each of the twelve fields is sent under its
        // own name.
        Map<String, String> params = new HashMap<>();

        // Date fields gain a midnight time suffix, so "2015-09-01" is sent as "2015-09-01
        // 00:00:00". Text fields are sent as they stand, without another trim.
        String middleSchoolStartDate = mMiddleSchoolStartDateEdit.getText().toString() + " 00:00:00";
        params.put("middleSchoolStartDate", middleSchoolStartDate);
        String middleSchoolEndDate = mMiddleSchoolEndDateEdit.getText().toString() + " 00:00:00";
        params.put("middleSchoolEndDate", middleSchoolEndDate);
        String middleSchoolName = mMiddleSchoolNameEdit.getText().toString();
        params.put("middleSchoolName", middleSchoolName);
        String middleSchoolReferee = mMiddleSchoolRefereeEdit.getText().toString();
        params.put("middleSchoolReferee", middleSchoolReferee);
        String middleSchoolTel = mMiddleSchoolTelEdit.getText().toString();
        params.put("middleSchoolTel", middleSchoolTel);
        String middleSchoolLeaderInfo = mMiddleSchoolLeaderInfoEdit.getText().toString();
        params.put("middleSchoolLeaderInfo", middleSchoolLeaderInfo);
        String highSchoolStartDate = mHighSchoolStartDateEdit.getText().toString() + " 00:00:00";
        params.put("highSchoolStartDate", highSchoolStartDate);
        String highSchoolEndDate = mHighSchoolEndDateEdit.getText().toString() + " 00:00:00";
        params.put("highSchoolEndDate", highSchoolEndDate);
        String highSchoolName = mHighSchoolNameEdit.getText().toString();
        params.put("highSchoolName", highSchoolName);
        String highSchoolReferee = mHighSchoolRefereeEdit.getText().toString();
        params.put("highSchoolReferee", highSchoolReferee);
        String highSchoolTel = mHighSchoolTelEdit.getText().toString();
        params.put("highSchoolTel", highSchoolTel);
        String highSchoolLeaderInfo = mHighSchoolLeaderInfoEdit.getText().toString();
        params.put("highSchoolLeaderInfo", highSchoolLeaderInfo);

        return params;
    }

    /**
     * 创建FreshmanEducationInfoActivity的Intent
     *
     * @param context 当前上下文
     * @param from    来自哪一页面  0--主页，1--网上登记，2--现场登记
     * @return 该Activity对应的Intent
     */
    public static Intent createIntent(Context context, int from) {
        Intent intent = new Intent(context, FreshmanEducationInfoActivity.class);
        // jumpToNextPage reads the value back under the same "from" key and falls back to the main
        // page when it is absent.
        intent.putExtra("from", from);
        return intent;
    }
}
