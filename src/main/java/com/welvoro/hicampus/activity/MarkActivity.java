/*
 * Lets the user give a whole-number rating of up to five stars plus optional text, and posts both
 * with the stored user id as form parameters to the evaluation endpoint. A progress dialog covers
 * the request, and both the success and error listeners dismiss it. The server's reply decides
 * which dialog appears, and only the success dialog closes the screen when confirmed.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkActivity extends Activity {
    private EditText mQuestionEt;
    private RatingBar mRatingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mark);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mQuestionEt = (EditText) findViewById(R.id.question);
        mRatingBar = (RatingBar) findViewById(R.id.rating_bar);
        // Step size 1 limits the rating to whole stars, and starting at 5 means the zero check in
        // doCommit only fires if the user drags the bar down to nothing.
        mRatingBar.setMax(5);
        mRatingBar.setRating(5);
        mRatingBar.setStepSize(1);
        View commit = findViewById(R.id.commit);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCommit();
            }
        });
        super.onCreate(savedInstanceState);
    }

    private void doCommit() {
        // A zero rating stops here, before any progress dialog or request, so the user can correct
        // it and tap commit again.
        if (mRatingBar.getRating() == 0) {
            showWaringDialog("请设定评分等级!");
        } else {
            // The progress dialog is shown before queuing, and each outcome path below dismisses
            // it first.
            AppUtils.showProgressDialog(this, false);
            String url = "http://203.0.113.10/hicampus/app/evaluation";
            Map<String, String> param = new HashMap<>();
            param.put("userId", AppUtils.getSharedPreferencesManager().getUserId());
            // getRating returns a float, so the string sent is, for example, "4.0" rather than
            // "4".
            param.put("score", mRatingBar.getRating() + "");
            // Empty text is sent as an empty string; the rating is the only required input.
            param.put("content", mQuestionEt.getEditableText().toString());
            CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppUtils.dismissProgressDialog();
                    try {
                        // getString throws JSONException when "result" is missing, and a missing
                        // "errmsg" on the failure branch throws too; both land in the catch with
                        // the generic failure text.
                        String result = response.getString("result");
                        if ("ok".equals(result)) {
                            showAlertDialog("评分成功!");
                        } else {
                            showErrorDialog(response.getString("errmsg"));
                        }
                    } catch (JSONException e) {
                        showErrorDialog("评分失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.dismissProgressDialog();
                    showErrorDialog("评分失败");
                }
            });
            request.useCommonErrorHandling(MarkActivity.this);
            AppUtils.getRequestQueue().add(request);
        }
    }

    /**
     * Confirming this dialog finishes the activity, so the user returns to the previous screen
     * only after a successful rating.
     */
    private void showAlertDialog(String message) {
        new AlertDialog(this).builder().setTitle("评分").setMsg(message).setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).show();
    }


    /**
     * Passing null for the button listener attaches no action beyond the dialog's own handling, so
     * the user stays on the form to retry.
     */
    private void showWaringDialog(String message) {
        new AlertDialog(this).builder().setTitle("警告").setMsg(message).setNegativeButton("确定", null).show();
    }

    private void showErrorDialog(String msg) {
        new AlertDialog(this).builder().setTitle("评分").setMsg(msg).setNegativeButton("确定", null).show();
    }

}
