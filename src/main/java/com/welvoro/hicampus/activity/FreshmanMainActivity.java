/*
 * Shows the freshman home screen: a menu of entries that each open another screen, plus the online
 * and on-site registration windows fetched from the server. onCreate inflates the layout and wires
 * every entry to the single onClick dispatcher. It then sends one GET request whose JSON reply is
 * parsed with Gson. The two registration entries start disabled and are enabled only by a
 * successful reply, following the validity flags it carries. Any failure shows a toast and leaves
 * them disabled, and the progress dialog shown before the request is dismissed on every response
 * path.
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
import com.welvoro.hicampus.entity.FreshmanRegisterRationInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every view registered in initComponents routes to
 * onClick.
 */
public class FreshmanMainActivity extends Activity implements View.OnClickListener {

    private Button mBackButton;
    private TextView mTitleTextView;
    private View mCampusInfoButton;
    private View mFreshmanInfoButton;
    private View mOnlineRegisterButton;
    private View mSiteRegisterButton;
    private View mRegisterStatusButton;
    private View mContactMeButton;
    private View mEnrolTipsButton;
    /**
     * The two date labels are written only on a successful load and are left untouched when
     * loading fails.
     */
    private TextView mOnlineRegisterDateTextView;
    private TextView mSiteRegisterDateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_main);
        // Views must be bound before loading starts, because the response callbacks write to the
        // date views and toggle the registration buttons.
        initComponents();
        loadRegisterRationInfo();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        String userName = AppUtils.getSharedPreferencesManager().getUserName();
        // The user name is appended only when it is non-null and non-empty; for example, a title
        // "Home" and the name "Li" give "Home-Li".
        if (userName != null && userName.length() > 0) {
            mTitleTextView.append("-" + userName);
        }
        mCampusInfoButton = findViewById(R.id.campus_info_btn);
        mCampusInfoButton.setOnClickListener(this);
        mFreshmanInfoButton = findViewById(R.id.freshman_info_btn);
        mFreshmanInfoButton.setOnClickListener(this);
        mOnlineRegisterButton = findViewById(R.id.online_register_btn);
        mOnlineRegisterButton.setOnClickListener(this);
        mSiteRegisterButton = findViewById(R.id.site_register_btn);
        mSiteRegisterButton.setOnClickListener(this);
        mRegisterStatusButton = findViewById(R.id.register_status_btn);
        mRegisterStatusButton.setOnClickListener(this);
        mOnlineRegisterDateTextView = (TextView) findViewById(R.id.online_register_date_text);
        mSiteRegisterDateTextView = (TextView) findViewById(R.id.site_register_date_text);
        mContactMeButton = findViewById(R.id.contact_me_btn);
        mContactMeButton.setOnClickListener(this);
        mEnrolTipsButton = findViewById(R.id.enrol_tips_btn);
        mEnrolTipsButton.setOnClickListener(this);

        // Both registration entries stay disabled until onLoadRegisterRationInfoSuccess applies
        // the server's flags, so a pending or failed load keeps both flows closed.
        mOnlineRegisterButton.setEnabled(false);
        mSiteRegisterButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares identity against the stored fields; a click from any other view falls
        // through every branch and does nothing.
        if (v == mBackButton) {
            finish();
        } else if (v == mCampusInfoButton) {
        	startActivity(new Intent(this, CampusInfoActivity.class));
        } else if (v == mFreshmanInfoButton) {
        	// Passes FROM_FRESHMAN_MAIN as the origin constant; the online-registration screen
        	// passes its own constant to the same factory.
        	Intent intent = FreshmanBaseInfoActivity.createIntent(this, FreshmanBaseInfoActivity.FROM_FRESHMAN_MAIN);
        	startActivity(intent);
        } else if (v == mOnlineRegisterButton) {
        	startActivity(new Intent(this, FreshmanOnlineRegisterActivity.class));
        } else if (v == mSiteRegisterButton) {
        	startActivity(new Intent(this, FreshmanSiteRegisterActivity.class));
        } else if (v == mRegisterStatusButton) {
        	Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_register_status),
        			Consts.WebUrlContentType.REGISTER_STATUS);
        	startActivity(intent);
        } else if (v == mContactMeButton) {
            Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_questions),
                    Consts.WebUrlContentType.FRESHMAN_CONTACT);
            startActivity(intent);
        } else if (v == mEnrolTipsButton) {
            Intent intent = new Intent(this, FreshmanTipsActivity.class);
            startActivity(intent);
        }
    }

    private void loadRegisterRationInfo() {
        // The dialog opened here is closed in both the success and the error listener, and each of
        // their paths ends with dismissProgressDialog.
        AppUtils.showProgressDialog(this, false);
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/registrationargs/get";
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // do/while(false) runs once. A break after a handled outcome skips the generic
                // failure call at the bottom. Falling through, on a null Gson result or a
                // swallowed JSONException, reaches that call.
                do {
                    try {
                        String result = response.getString("result");
                        // A result other than "ok" reports the server's errmsg. If errmsg is
                        // absent, getString throws and the generic message is shown instead.
                        if (!"ok".equals(result)) {
                            String message = response.getString("errmsg");
                            onLoadRegisterRationInfoFailure(message);
                            break;
                        }
                        // The data field is read as a string and parsed again by Gson into the
                        // entity; a null result falls through to the generic failure.
                        String data = response.getString("data");
                        Gson gson = new GsonBuilder().create();
                        FreshmanRegisterRationInfo registerRationInfo =
                                gson.fromJson(data, FreshmanRegisterRationInfo.class);
                        if (registerRationInfo != null) {
                            onLoadRegisterRationInfoSuccess(registerRationInfo);
                            break;
                        }
                    } catch (JSONException e) {
                    }
                    onLoadRegisterRationInfoFailure();
                } while (false);
                // This runs after every branch of the block, so the dialog closes whether parsing
                // succeeded or not.
                AppUtils.dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors get the generic message, and the dialog is closed here
                // because the success listener never runs.
                onLoadRegisterRationInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonRequest request =
                new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadRegisterRationInfoSuccess(FreshmanRegisterRationInfo registerRationInfo) {
        // Each label has two lines: the start date plus a fixed suffix, a newline, then the end
        // date plus another suffix. For example, dates A and B put A on the first line and B on
        // the second.
        String onlineRegisterDate = registerRationInfo.getOnlineRegStartDate() + "开放\n"
                + registerRationInfo.getOnlineRegEndDate() + "结束";
        mOnlineRegisterDateTextView.setText(onlineRegisterDate);
        String siteRegisterDate = registerRationInfo.getOfflineRegStartDate() + "开放\n"
                + registerRationInfo.getOfflineRegEndDate() + "结束";
        mSiteRegisterDateTextView.setText(siteRegisterDate);
        // Enablement follows the server's two flags exactly and independently, so one mode can be
        // open while the other stays closed.
        mOnlineRegisterButton.setEnabled(registerRationInfo.isOnlineRegValid());
        mSiteRegisterButton.setEnabled(registerRationInfo.isOfflineRegValid());
    }

    /**
     * Used when no server message is available, and supplies a fixed default text.
     */
    private void onLoadRegisterRationInfoFailure() {
        onLoadRegisterRationInfoFailure("加载数据失败");
    }

    private void onLoadRegisterRationInfoFailure(String message) {
        showToast(message);
    }

    private void showToast(String message) {
        // The toast is built with the application context rather than the activity.
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
    }

}
