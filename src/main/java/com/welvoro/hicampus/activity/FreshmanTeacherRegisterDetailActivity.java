/*
 * Lets a teacher look up a freshman by admission ticket number, typed or scanned with the ZXing
 * capture screen. It checks that student's registration steps on the server and then opens the web
 * page for the one step chosen by the "type" extra. loadRegisterStatus fetches the step statuses
 * with Volley, and onLoadRegisterStatusSuccess applies the rules for the current type; only a
 * passing check sets mCanCommit and loads the page into the bridge web view. The page reads the
 * ticket id through "getData", and the confirm button asks it to submit through "putData", with a
 * 15-second handler message as a fallback that closes the progress dialog. After a successful
 * submit, the register list screen is brought back to the front.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.client.android.CaptureActivity;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanRegisterStatusInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.CookieUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshmanTeacherRegisterDetailActivity extends Activity implements OnClickListener {
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_ZXING_SCAN = 0;

    /**
     * Values of the "type" extra, set through createIntent; each one selects the title, the status
     * rules and the page URL, and any other value leaves the title and URL empty.
     */
    public final static String TYPE_GREEN_CHANNEL_AND_FEE = "GreenChannelAndFee";
    public final static String TYPE_SUBMIT_ITEMS = "SubmitItems";
    public final static String TYPE_SPARE = "Spare";
    public final static String TYPE_DORMITORY = "Dormitory";
    private BridgeWebView mWebView;

    private ProgressBar mProgressBar;
    private Button mBackButton;
    private Button mInputCameraButton;
    private Button mInputConfirmButton;
    private EditText mInputEdit;
    private Button mConfirmButton;
    private TextView mTitleTextView;

    /**
     * Ticket id captured when a page is loaded, not the live edit text; the page receives it
     * through the "getData" handler, so an edit made after loading does not reach the page until
     * the next successful lookup.
     */
    private String mAdmissionTicketId;

    /**
     * True only after the latest lookup passed every check; it is reset at the start of each
     * lookup, so a failed or pending lookup blocks the confirm button.
     */
    private boolean mCanCommit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_teacher_register_detail);

        initComponents();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);

        String title = "";
        // The title comes from the type extra; with no match it stays an empty string.
        String type = getIntent().getStringExtra("type");
        if (TYPE_GREEN_CHANNEL_AND_FEE.equals(type)) {
            title = getString(R.string.title_green_channel_and_fee);
        } else if (TYPE_SUBMIT_ITEMS.equals(type)) {
            title = getString(R.string.title_submit_items);
        } else if (TYPE_SPARE.equals(type)) {
            title = getString(R.string.title_spare);
        } else if (TYPE_DORMITORY.equals(type)) {
            title = getString(R.string.title_dormitory);
        }

        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mTitleTextView.setText(title);

        mInputEdit = (EditText) findViewById(R.id.input_edit);

        mInputCameraButton = (Button) findViewById(R.id.input_camera_btn);
        mInputCameraButton.setOnClickListener(this);

        mInputConfirmButton = (Button) findViewById(R.id.input_confirm_btn);
        mInputConfirmButton.setOnClickListener(this);

        mWebView = (BridgeWebView) findViewById(R.id.bridge_webview);
        // JavaScript must be on for the bridge pages to call back into this activity;
        // LOAD_NO_CACHE makes each load fetch the page again.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Shows the bar while a page loads and hides it at 100. mProgressBar is only assigned
        // further down, which works because no page is loaded until a status check has passed.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        // Answers the page's "getData" call with the stored ticket id, or with an empty string if
        // no page has been loaded yet.
        mWebView.registerHandler("getData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String number = "";
                if (mAdmissionTicketId != null) {
                    number = mAdmissionTicketId;
                }

                function.onCallBack(number);
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Hidden until the first progress callback of a page load.
        mProgressBar.setVisibility(View.GONE);

        mConfirmButton = (Button) findViewById(R.id.confirm_btn);
        mConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mInputCameraButton) {
            startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_CODE_ZXING_SCAN);
        } else if (v == mInputConfirmButton) {
            // A blank or whitespace-only entry starts no lookup.
            if (mInputEdit.getText().toString().trim().length() > 0) {
                loadRegisterStatus();
            }
        } else if (v == mConfirmButton) {
            // 确定提交
            if (!mCanCommit) {
                // Blocked until a lookup has passed; see mCanCommit.
                showToast("请输入信息后再进行确认提交！");
            } else {
                showCommitConfirm();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan with the matching request code is handled; a cancelled scan
        // leaves the field unchanged.
        if(requestCode == REQUEST_CODE_ZXING_SCAN && resultCode == Activity.RESULT_OK) {
            // The scanner returns its text in the "result" extra; a non-blank value is put in the
            // field, the cursor is moved to its end, and it is looked up at once.
            String result = data.getStringExtra("result");
            if (result != null && result.trim().length() > 0) {
                mInputEdit.setText(result);
                mInputEdit.setSelection(result.length());
                loadRegisterStatus();
            }
        }
    }

    /**
     * Fetches the registration statuses for the trimmed ticket id and hands them to
     * onLoadRegisterStatusSuccess, or a message to onLoadRegisterStatusFailure; every path through
     * both listeners dismisses the progress dialog shown here.
     */
    private void loadRegisterStatus() {
        mCanCommit = false;
        AppUtils.showProgressDialog(this, false);

        final String admissionTicketId = mInputEdit.getText().toString().trim();

        // The id is URL-encoded so that characters such as spaces or ampersands cannot break the
        // query string.
        String url = "http://203.0.113.36/hicampus/rest/biz/freshmen/registerStatus/get?admissionTicketId=" + Uri.encode(admissionTicketId);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expected reply: "result" equal to "ok" with a "data" array of status
                    // objects, otherwise an "errmsg" text; a missing key throws JSONException and
                    // falls through to the generic failure toast.
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        // 成功
                        JSONArray jsonArray = response.getJSONArray("data");
                        List<FreshmanRegisterStatusInfo> registerStatusList = new ArrayList<FreshmanRegisterStatusInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is read back as a JSON string and mapped onto
                            // FreshmanRegisterStatusInfo by Gson.
                            String json = jsonArray.getString(i);
                            Gson gson = new GsonBuilder().create();
                            FreshmanRegisterStatusInfo registerStatus = gson.fromJson(json, FreshmanRegisterStatusInfo.class);
                            registerStatusList.add(registerStatus);
                        }
                        onLoadRegisterStatusSuccess(registerStatusList);

                        AppUtils.dismissProgressDialog();
                    } else {
                        // 错误
                        String message = response.getString("errmsg");
                        onLoadRegisterStatusFailure(message);

                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadRegisterStatusFailure();

                    AppUtils.dismissProgressDialog();
                }
            }
        };
        // Network and HTTP errors show the generic failure message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadRegisterStatusFailure();

                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Turns the status list into one flag per step, then picks at most one error message for the
     * current type; no message means the student may be handled. A step missing from the list
     * counts as not done, and if a type appears twice the later entry wins.
     */
    private void onLoadRegisterStatusSuccess(List<FreshmanRegisterStatusInfo> registerStatusList) {
        boolean fillRegistered = false;
        boolean feeRegistered = false;
        boolean greenChannelRegistered = false;
        boolean submitItemRegistered = false;
        boolean checkInRegistered = false;
        boolean selectSpareRegistered = false;
        boolean spareRegistered = false;

        String type = getIntent().getStringExtra("type");
        for (FreshmanRegisterStatusInfo registerStatus : registerStatusList) {
            String registerStatusType = registerStatus.getType();

            if ("fill".equals(registerStatusType)) {
                // 填单登记
                fillRegistered = registerStatus.isStatus();
            } else if ("fee".equals(registerStatusType)) {
                // 交费登记
                feeRegistered = registerStatus.isStatus();
            } else if ("greenChannel".equals(registerStatusType)) {
                // 绿色通道
                greenChannelRegistered = registerStatus.isStatus();
            } else if ("submitItems".equals(registerStatusType)) {
                // 上交物品
                submitItemRegistered = registerStatus.isStatus();
            } else if ("selectRooms".equals(registerStatusType)) {
                // 选房
                boolean selectRoomRegistered = registerStatus.isStatus();
            } else if ("checkIn".equals(registerStatusType)) {
                // 入住
                checkInRegistered = registerStatus.isStatus();
            } else if ("selectSpares".equals(registerStatusType)) {
                // 选择备品
                selectSpareRegistered = registerStatus.isStatus();
            } else if ("spare".equals(registerStatusType)) {
                // 领取备品
                spareRegistered = registerStatus.isStatus();
            }
        }

        // Checks run in order: the registration form first, then payment unless the type is the
        // payment step itself, then a duplicate check for the type. Example: type Spare with fill
        // true, fee false and greenChannel true passes the payment check through the green
        // channel, and with selectSpares and spare both false no message is set, so the page
        // loads.
        String errorMessage = null;
        if (!fillRegistered) {
            errorMessage = "未完成信息登记，不能办理。";
        } else if (!feeRegistered && !greenChannelRegistered && !TYPE_GREEN_CHANNEL_AND_FEE.equals(type)) {
            errorMessage = "未完成交费，不能办理。";
        } else {
            // For the payment type the rule is reversed: if either fee or green channel is already
            // done, the step cannot be done again.
            if (TYPE_GREEN_CHANNEL_AND_FEE.equals(type)) {
                if (feeRegistered || greenChannelRegistered) {
                    errorMessage = "该学生已办理过交费或绿色通道，不能重复办理";
                }
            } else if (TYPE_SUBMIT_ITEMS.equals(type)) {
                if (submitItemRegistered) {
                    errorMessage = "该学生已办理过上交物品，不能重复办理。";
                }
            } else if (TYPE_SPARE.equals(type)) {
                // Online spare selection is checked before the spare pickup flag, so a student
                // with both set gets the selection message.
                if (selectSpareRegistered) {
                    errorMessage = "该学生已网上选择了备品，请到公寓房间查收，不能在此领取备品。";
                } else if (spareRegistered) {
                    errorMessage = "该学生已办理过领取备品，不能重复办理。";
                }
            } else if (TYPE_DORMITORY.equals(type)) {
                if (checkInRegistered) {
                    errorMessage = "该学生已办理过入住，不能重复办理。";
                }
            }
        }

        // The dialog cannot be cancelled and its button only closes it; mCanCommit stays false and
        // no page loads.
        if (errorMessage != null) {
            new AlertDialog(this).builder().setMsg(errorMessage).setCancelable(false).setPositiveButton("确定", new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        } else {
            // Only here does the confirm button become usable and the step page load.
            mCanCommit = true;
            tryToLoadUrl();
        }
    }

    /**
     * Fallback text used for network errors and unreadable replies.
     */
    private void onLoadRegisterStatusFailure() {
        onLoadRegisterStatusFailure("加载数据失败");
    }

    private void onLoadRegisterStatusFailure(String message) {
        showToast(message);
    }

    /**
     * Uses the application context rather than the activity for the toast.
     */
    private void showToast(String message) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the current ticket id for the "getData" handler before loading, then chooses the page
     * for the type.
     */
    private void tryToLoadUrl() {
        hideSoftKeyboard();

        String admissionTicketId = mInputEdit.getText().toString().trim();
        mAdmissionTicketId = admissionTicketId;

        String url = "";

        String type = getIntent().getStringExtra("type");
        if (TYPE_GREEN_CHANNEL_AND_FEE.equals(type)) {
            url = "http://203.0.113.36/hicampus/app/billing.html";
        } else if (TYPE_SUBMIT_ITEMS.equals(type)) {
            url = "http://203.0.113.36/hicampus/app/submitItem.html";
        } else if (TYPE_SPARE.equals(type)) {
            url = "http://203.0.113.36/hicampus/app/spare.html";
        } else if (TYPE_DORMITORY.equals(type)) {
            url = "http://203.0.113.36/hicampus/app/checkIn.html";
        }

        onUrlPrepared(url);
    }

    private void onUrlPrepared(String url) {
        // The cookie sync runs before every page load, ahead of loadUrl.
        CookieUtils.syncCookie(this);
        mWebView.loadUrl(url);
    }

    /**
     * Hides the keyboard from whichever view has focus; with no focused view nothing is done.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = this.getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks the loaded page, through its "putData" handler, to submit the step, and expects a JSON
     * reply with "result" and "errmsg". Message 0 is queued for 15 seconds later to close the
     * progress dialog if no reply has arrived; both commit outcomes remove it.
     */
    private void tryToPutData() {
        hideSoftKeyboard();

        AppUtils.showProgressDialog(this, false);
        mHandler.sendEmptyMessageDelayed(0, 15 * 1000);

        mWebView.callHandler("putData", "", new CallBackFunction() {

            @Override
            public void onCallBack(String data) {
                try {
                    // A reply that is not JSON, or that lacks a key, is treated as a plain
                    // failure.
                    JSONObject response = new JSONObject(data);

                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        // 成功
                        onCommitSuccess();
                        AppUtils.dismissProgressDialog();
                    } else {
                        // 错误
                        String message = response.getString("errmsg");
                        onCommitFailure(message);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    onCommitFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Reuses the screen title as the dialog title; the cancel button passes no listener.
     */
    private void showCommitConfirm() {
        String title = mTitleTextView.getText().toString();
        String message = "数据提交后将不可修改，请确认信息后提交。";
        new AlertDialog(this).builder().setTitle(title).setMsg(message).setPositiveButton("确认", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 提交数据
                tryToPutData();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Moving on to the list screen waits until the dialog's button is pressed.
     */
    private void onCommitSuccess() {
        new AlertDialog(this).builder().setMsg("提交成功").setCancelable(false).setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToNextPage();
            }
        }).show();

        // Cancels the 15-second timeout now that a reply has arrived.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void onCommitFailure() {
        onCommitFailure("提交失败");
    }

    private void onCommitFailure(String message) {
        new AlertDialog(this).builder().setMsg(message).setCancelable(false).setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a FreshmanTeacherRegisterActivity already in the task and
     * finishes the activities above it, including this one, instead of stacking a new copy.
     */
    private void jumpToNextPage() {
        Intent intent = new Intent(this, FreshmanTeacherRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Runs the timeout for tryToPutData. Message 0 closes the progress dialog if the screen is
     * still open; it returns false, leaving the message unhandled, when the activity is finishing.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;

            if (msg.what == 0) {
                if (isFinishing()) {
                    // 已经退出页面
                } else {
                    // 还在当前页面
                    AppUtils.dismissProgressDialog();
                    handled = true;
                }
            }

            return handled;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot run after the activity is gone.
        mHandler.removeMessages(0);
    }

    /**
     * Builds the intent with the "type" extra that drives the title, the rules and the URL; pass
     * one of the TYPE_ constants.
     */
    public static Intent createIntent(Context context, String type) {
        Intent intent = new Intent(context, FreshmanTeacherRegisterDetailActivity.class);
        intent.putExtra("type", type);
        return intent;
    }
}
