/*
 * Lets a freshman choose spare items from a list fetched from the server and submit that choice.
 * onCreate requests the list, turns each FreshmanSpareInfo into a SpareData that adds on-screen
 * state (required, checked, count, chosen specification and color), and DataAdapter shows
 * mDataList by calling setItemData for each row. Row controls and the three popups change those
 * shared SpareData objects in place; the specification and color popups refresh the list when they
 * close. The confirm button builds a summary of checked items whose count is not zero. On
 * confirmation, commit posts that same subset and, on success, moves on to
 * FreshmanOnlineRegisterActivity.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanSpareColorInfo;
import com.welvoro.hicampus.entity.FreshmanSpareInfo;
import com.welvoro.hicampus.entity.FreshmanSpareSpecificationInfo;
import com.welvoro.hicampus.request.CustomJsonObjectRequest;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;
import com.welvoro.hicampus.util.CookieUtils;
import com.welvoro.hicampus.view.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own back and confirm button clicks through onClick; list rows and popups use their
 * own anonymous listeners.
 */
public class FreshmanSpareActivity extends Activity implements View.OnClickListener {

    private Button mBackButton;
    private Button mConfirmButton;
    private ListView mListView;

    /**
     * Starts as an immutable empty list so DataAdapter and showCommitConfirm can run before the
     * load finishes; a confirm tapped before then shows a summary with no items. It is replaced by
     * a new ArrayList only on a successful load.
     */
    private List<SpareData> mDataList = Collections.emptyList();
    /**
     * Null until the first successful load. Checkbox clicks and popup dismiss listeners call
     * notifyDataSetChanged on it, and they can only come from rows that exist once it is set.
     */
    private DataAdapter mDataAdapter;

    /**
     * Each of these three fields holds the popup of its kind that is showing, or null once it is
     * dismissed. The show methods check them so that a second popup of the same kind is not opened
     * over one that is still visible.
     */
    private SpareImagePopup mSpareImagePopup;
    private SpareSpecificationPopup mSpareSpecificationPopup;
    private SpareColorPopup mSpareColorPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_freshman_spare);

        initComponents();

        // Runs after initComponents because the success path sets the adapter on mListView, which
        // must already be looked up.
        loadSpareList();
    }

    /**
     * Looks up the views from activity_freshman_spare and registers this activity as the click
     * listener. onClick tells the two buttons apart by reference against these fields.
     */
    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);

        mConfirmButton = (Button) findViewById(R.id.confirm_btn);
        mConfirmButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_view);
    }

    /**
     * Back closes the screen without submitting; confirm only opens the summary dialog, and
     * nothing is sent until that dialog is accepted.
     */
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mConfirmButton) {
            showCommitConfirm();
        }
    }

    /**
     * GETs the spare list while a progress dialog is shown. The reply must carry result "ok" and
     * an array "spares"; otherwise its "errmsg" is shown. Every branch of both listeners dismisses
     * the dialog, and every failure ends the activity through onLoadSparesFailure.
     */
    private void loadSpareList() {
        AppUtils.showProgressDialog(this, false);

        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/spare/list";
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        JSONArray jsonArray = response.getJSONArray("spares");
                        List<FreshmanSpareInfo> spareList = new ArrayList<FreshmanSpareInfo>();
                        // Each array element is read back as its JSON text and parsed by Gson into
                        // a FreshmanSpareInfo, so the entity's field names must match the server
                        // keys.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String json = jsonArray.getString(i);
                            Gson gson = new GsonBuilder().create();
                            FreshmanSpareInfo spare = gson.fromJson(json, FreshmanSpareInfo.class);
                            spareList.add(spare);
                        }
                        // The list is built before the progress dialog is dismissed, so the rows
                        // are already set when it disappears.
                        onLoadSparesSuccess(spareList);
                        AppUtils.dismissProgressDialog();
                    } else {
                        String message = response.getString("errmsg");
                        onLoadSparesFailure(message);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    // A missing "result", "spares" or "errmsg" key, or an element that cannot be
                    // read, ends up here and uses the default message.
                    onLoadSparesFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadSparesFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Builds a fresh mDataList and a new adapter on each success instead of notifying the old one.
     * This keeps the adapter and its list in step.
     */
    private void onLoadSparesSuccess(List<FreshmanSpareInfo> spareList) {
        mDataList = new ArrayList<SpareData>();
        for (FreshmanSpareInfo spare : spareList) {
            SpareData spareData = convertToSpareData(spare);
            mDataList.add(spareData);
        }

        mDataAdapter = new DataAdapter();
        mListView.setAdapter(mDataAdapter);
    }

    /**
     * Failure without a server message falls back to a fixed default text.
     */
    private void onLoadSparesFailure() {
        onLoadSparesFailure("加载数据失败");
    }

    /**
     * Shows the message and then finishes the activity, so a failed load returns the user to the
     * previous screen rather than leaving an empty list.
     */
    private void onLoadSparesFailure(String message) {
        showToast(message);
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists every item that is checked and has a count other than zero, which is the same filter
     * commit uses, so the dialog matches what is sent. A missing specification or color prints as
     * an empty string. For example, name "Quilt", specification "L", no color and count 2 give
     * "Quilt   L      2件". If nothing qualifies, only the header and closing question appear.
     */
    private void showCommitConfirm() {
        StringBuilder sb = new StringBuilder();
        sb.append("你选择的备品信息如下：");
        sb.append("\n");
        for (SpareData spareData : mDataList) {
            if (spareData.isChecked() && spareData.getCount() != 0) {
                String name = spareData.getName();
                String selectedSpecificationTitle = spareData.getSelectedSpecification() == null ? "" : spareData.getSelectedSpecification().getTitle();
                String selectedColorTitle = spareData.getSelectedColor() == null ? "" : spareData.getSelectedColor().getTitle();
                int count = spareData.getCount();
                sb.append(name);
                sb.append("   " + selectedSpecificationTitle);
                sb.append("   " + selectedColorTitle);
                sb.append("   " + count + "件");
                sb.append("\n");
            }
        }
        sb.append("备品选择后不能进行更改，确认提交？");

        String message = sb.toString();

        // Only the positive button calls commit. The negative button has no listener, so declining
        // sends nothing and keeps the current selections.
        new AlertDialog(this).builder().setMsg(message)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commit();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * POSTs the selection as {"freshmenAdmissionTicketId": user id, "spares": [...]}. Each entry
     * holds spareId, spareCount, and the chosen specification and color titles, with "" where none
     * was chosen. The reply follows the same result/errmsg convention as the list load.
     */
    private void commit() {
        AppUtils.showProgressDialog(this, false);

        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/spare/provide";
        JSONObject params = new JSONObject();
        try {
            // The user id stored in shared preferences is sent as the admission ticket id.
            String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
            params.put("freshmenAdmissionTicketId", admissionTicketId);

            JSONArray jsonArray = new JSONArray();
            for (SpareData spareData : mDataList) {
                // This uses the same checked-and-nonzero filter as showCommitConfirm; unchecked
                // optional items and items counted down to 0 are left out.
                if (spareData.isChecked() && spareData.getCount() != 0) {
                    // An item that cannot be put into JSON is skipped on its own, and the rest are
                    // still sent.
                    try {
                        String spareId = spareData.getId();
                        String selectedSpecificationTitle = spareData.getSelectedSpecification() == null ? "" : spareData.getSelectedSpecification().getTitle();
                        String selectedColorTitle = spareData.getSelectedColor() == null ? "" : spareData.getSelectedColor().getTitle();
                        int count = spareData.getCount();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("spareId", spareId);
                        jsonObject.put("spareCount", count);
                        jsonObject.put("specification", selectedSpecificationTitle);
                        jsonObject.put("color", selectedColorTitle);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {

                    }
                }
            }
            params.put("spares", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the top-level parameters fails, the method returns before any request is
            // queued.
            return;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    // On "ok" the success dialog is shown before the progress dialog is dismissed;
                    // any other result shows the server's errmsg.
                    if ("ok".equals(result)) {
                        onCommitSuccess();
                        AppUtils.dismissProgressDialog();
                    } else {
                        String message = response.getString("errmsg");
                        onCommitFailure(message);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    onCommitFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCommitFailure();
                AppUtils.dismissProgressDialog();
            }
        };
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, params, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * The dialog cannot be cancelled, so the user can only leave this screen through its button,
     * which goes to the next page.
     */
    private void onCommitSuccess() {
        new AlertDialog(this).builder().setMsg("提交成功").setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {
                jumpToNextPage();
            }
        }).show();
    }

    private void onCommitFailure() {
        onCommitFailure("提交失败");
    }

    /**
     * The dialog cannot be cancelled, and its button does nothing more than close the dialog path,
     * so the user stays on this screen with the current selections and can submit again through
     * the confirm button.
     */
    private void onCommitFailure(String message) {
        new AlertDialog(this).builder().setMsg(message).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * With CLEAR_TOP plus SINGLE_TOP, if FreshmanOnlineRegisterActivity is already in the task,
     * the activities above it, including this one, are cleared. The existing instance then gets
     * the intent in onNewIntent instead of being created again.
     */
    private void jumpToNextPage() {
        Intent intent = new Intent(this, FreshmanOnlineRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Copies the server fields and adds the starting UI state. The first specification and first
     * color are preselected when those lists are not empty, count starts at 1, required is
     * isRequired > 0, and checked starts equal to required. For example, isRequired 0 with
     * specifications [S, M] gives an unchecked item with S selected and count 1.
     */
    private SpareData convertToSpareData(FreshmanSpareInfo spareInfo) {
        SpareData spareData = new SpareData();

        spareData.setId(spareInfo.getId());
        spareData.setName(spareInfo.getName());
        spareData.setThumbnail(spareInfo.getThumbnail());
        spareData.setDetailUrl(spareInfo.getDetailUrl());
        spareData.setSpecification(spareInfo.getSpecification());
        spareData.setColor(spareInfo.getColor());

        // Null or empty lists leave the selection null, which the summary and the payload turn
        // into "".
        if (spareData.getSpecification() != null && spareData.getSpecification().size() > 0) {
            spareData.setSelectedSpecification(spareData.getSpecification().get(0));
        }
        if (spareData.getColor() != null && spareData.getColor().size() > 0) {
            spareData.setSelectedColor(spareData.getColor().get(0));
        }

        spareData.setCount(1);
        spareData.setRequired(spareInfo.getIsRequired() > 0);
        spareData.setChecked(spareData.isRequired());

        return spareData;
    }

    /**
     * Binds one recycled row to spareData. Every view value and every click listener is set again
     * on each call, so no state from the item that used this row before is carried over. Listeners
     * capture this item and this holder.
     */
    private void setItemData(final ViewHolder holder, final SpareData spareData) {
        // Required items are shown checked and locked. Their checked flag was set to true in
        // convertToSpareData, so they always count toward the summary and the commit as long as
        // their count is not zero.
        if (spareData.isRequired()) {
            holder.checkBox.setEnabled(false);
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setChecked(spareData.isChecked());
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the flag and then refreshes the whole list, so the enabled state set
                    // at the end of this method is worked out again for the row.
                    spareData.setChecked(!spareData.isChecked());
                    mDataAdapter.notifyDataSetChanged();
                }
            });
        }

        {
            String spareName = spareData.getName();

            // A null name leaves the text view as it is.
            if (spareName != null) {
                holder.spareNameTextView.setText(spareName);
            }
        }

        {
            if (spareData.getThumbnail() != null) {
                // load thumbnail
                String thumbnailUrlPath = spareData.getThumbnail();
                // Drops a leading slash so the path joins the base URL, which already ends in "/",
                // with only one separator; "/img/a.png" and "img/a.png" both become base +
                // "img/a.png".
                if (thumbnailUrlPath.startsWith("/")) {
                    thumbnailUrlPath = thumbnailUrlPath.substring(1);
                }
                String thumbnailUrl = "http://203.0.113.10/hicampus/" + thumbnailUrlPath;
                // The default image is shown while the thumbnail loads and if the load fails.
                Glide.with(this).load(thumbnailUrl).placeholder(R.drawable.default_image).error(R.drawable.default_image).into(holder.thumbnailImageView);
            } else {
                // Clearing cancels any Glide load still pending for this recycled view, so an
                // image meant for the item that used this row before cannot land after the default
                // image is set.
                Glide.clear(holder.thumbnailImageView);
                holder.thumbnailImageView.setImageResource(R.drawable.default_image);
            }

            // The thumbnail stays clickable whatever the checked state, because only the four
            // controls below are disabled for unchecked items.
            holder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSpareImagePopup(spareData);
                }
            });
        }

        {
            // Shows the title of the selected specification, or an empty text when there is none
            // or it has no title.
            FreshmanSpareSpecificationInfo selectedSpecification = spareData.getSelectedSpecification();
            if (selectedSpecification != null && selectedSpecification.getTitle() != null) {
                holder.specificationTextView.setText(selectedSpecification.getTitle());
            } else {
                holder.specificationTextView.setText("");
            }
            // The popup opened here changes spareData's selection directly; the list is redrawn
            // when it is dismissed.
            holder.specificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSpareSpecificationPopup(spareData);
                }
            });
        }

        {
            // Mirrors the specification block for the selected color.
            FreshmanSpareColorInfo selectedColor = spareData.getSelectedColor();
            if (selectedColor != null && selectedColor.getTitle() != null) {
                holder.colorTextView.setText(selectedColor.getTitle());
            } else {
                holder.colorTextView.setText("");
            }
            holder.colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSpareColorPopup(spareData);
                }
            });
        }

        {
            holder.countTextView.setText(String.valueOf(spareData.getCount()));
            holder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Minus stops at 0, and plus has no upper limit. A checked item at 0 is left
                    // out of the summary and the commit. Both buttons update the count text
                    // directly without redrawing the list.
                    if (spareData.getCount() > 0) {
                        spareData.setCount(spareData.getCount() - 1);
                    }
                    holder.countTextView.setText(String.valueOf(spareData.getCount()));
                }
            });
            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spareData.setCount(spareData.getCount() + 1);
                    holder.countTextView.setText(String.valueOf(spareData.getCount()));
                }
            });
        }

        // The specification, color, minus and plus controls work only for checked items. This runs
        // after the blocks above so that each bind applies the current checked state.
        holder.specificationButton.setEnabled(spareData.isChecked());
        holder.colorButton.setEnabled(spareData.isChecked());
        holder.minusButton.setEnabled(spareData.isChecked());
        holder.plusButton.setEnabled(spareData.isChecked());
    }

    /**
     * Opens a color picker for one item only when no color popup is showing. The dismiss listener
     * redraws the list so the row shows the new color, removes the dimming and clears the field so
     * the next tap can open a new popup.
     */
    private void showSpareColorPopup(SpareData spareData) {
        if (mSpareColorPopup == null || !mSpareColorPopup.isShowing()) {
            mSpareColorPopup = new SpareColorPopup(spareData);
            // Setting the style here replaces the dialog animation set in the popup's constructor
            // with a slide from the bottom.
            mSpareColorPopup.setAnimationStyle(R.style.AnimBottomPopup);
            mSpareColorPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
            mSpareColorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mDataAdapter.notifyDataSetChanged();
                    hideWindowOverlayBackground();
                    mSpareColorPopup = null;
                }
            });
            showWindowOverlayBackground();
        }
    }

    /**
     * Same flow as showSpareColorPopup, for specifications.
     */
    private void showSpareSpecificationPopup(SpareData spareData) {
        if (mSpareSpecificationPopup == null || !mSpareSpecificationPopup.isShowing()) {
            mSpareSpecificationPopup = new SpareSpecificationPopup(spareData);
            mSpareSpecificationPopup.setAnimationStyle(R.style.AnimBottomPopup);
            mSpareSpecificationPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
            mSpareSpecificationPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mDataAdapter.notifyDataSetChanged();
                    hideWindowOverlayBackground();
                    mSpareSpecificationPopup = null;
                }
            });
            showWindowOverlayBackground();
        }
    }

    /**
     * Opens the centered detail popup. Its dismiss listener does not redraw the list, because this
     * popup only displays the item and changes nothing.
     */
    private void showSpareImagePopup(SpareData spareData) {
        if (mSpareImagePopup == null || !mSpareImagePopup.isShowing()) {
            mSpareImagePopup = new SpareImagePopup(spareData);
            mSpareImagePopup.setAnimationStyle(android.R.style.Animation_Dialog);
            mSpareImagePopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
            mSpareImagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideWindowOverlayBackground();
                    mSpareImagePopup = null;
                }
            });
            showWindowOverlayBackground();
        }
    }

    /**
     * Dims the activity window to 70% opacity while a popup is open. The popup is its own window
     * and is not dimmed; hideWindowOverlayBackground sets it back to 1.0.
     */
    private void showWindowOverlayBackground() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
    }

    private void hideWindowOverlayBackground() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * Holds the views of one row of the main list, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        CheckBox checkBox;
        TextView spareNameTextView;
        TextView specificationTextView;
        ImageView thumbnailImageView;
        TextView countTextView;

        View specificationButton;
        View colorButton;
        View minusButton;
        View plusButton;

        TextView colorTextView;
    }

    /**
     * Shows an item's name and a WebView of its detail page. The page address is not fixed; it is
     * fetched from the server when the popup is built, and the WebView stays empty until that
     * reply arrives.
     */
    private class SpareImagePopup extends PopupWindow {

        private SpareData spareData;
        private WebView webView;

        public SpareImagePopup(SpareData spareData) {
            super(FreshmanSpareActivity.this);
            setAnimationStyle(android.R.style.Animation_Dialog);

            this.spareData = spareData;
            init();
        }

        private void init() {
            // Wrap-content size, focusable, with outside touches enabled and a transparent
            // background, so tapping outside or pressing back closes the popup.
            View layout = LayoutInflater.from(getApplication()).inflate(R.layout.popup_freshman_spare_image, null);
            setContentView(layout);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            {
                TextView titleTextView = (TextView) layout.findViewById(R.id.title_text);
                titleTextView.setText(spareData.getName());
            }

            {
                // Cookies are copied into the WebView's store before any page loads, so the detail
                // page request carries the app's session.
                CookieUtils.syncCookie(FreshmanSpareActivity.this);
                webView = (WebView) layout.findViewById(R.id.web_view);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Loading the URL itself and returning true keeps link navigation inside this
                // WebView instead of handing it to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                obtainURLFromServer();
            }
        }

        private void onUrlPrepared(String url) {
            webView.loadUrl(url);
        }

        /**
         * Asks the server for a base path and builds the detail URL as the server base, then the
         * returned "url", then Consts.WebUrlContentType.SPARE_DETAIL, then "&id=" and the item id.
         * A result other than "ok", a parse error or a network error is only logged, and the
         * WebView stays blank.
         */
        private void obtainURLFromServer() {
            String url = "http://203.0.113.10/hicampus/content/geturl";
            CustomJsonRequest request = new CustomJsonRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String result = response.getString("result");
                                if ("ok".equals(result)) {
                                    String targetUrl = "http://203.0.113.10/hicampus/" + response.getString("url") + Consts.WebUrlContentType.SPARE_DETAIL;
                                    targetUrl += "&id=" + spareData.getId();
                                    onUrlPrepared(targetUrl);
                                }
                            } catch (JSONException e) {
                                Log.e("", "Error: " + e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("", "Error: " + error.toString());
                        }
                    }
            );
            AppUtils.getRequestQueue().add(request);
        }
    }

    /**
     * Bottom sheet that lists one item's specifications. Tapping a row selects it, shows the check
     * mark, then dismisses after a short delay, and the dismiss listener set by
     * showSpareSpecificationPopup redraws the main list.
     */
    private class SpareSpecificationPopup extends PopupWindow {

        private SpareData spareData;
        private SpareSpecificationAdapter adapter;

        public SpareSpecificationPopup(SpareData spareData) {
            super(FreshmanSpareActivity.this);
            setAnimationStyle(android.R.style.Animation_Dialog);

            this.spareData = spareData;
            init();
        }

        private void init() {
            View layout = LayoutInflater.from(getApplication()).inflate(R.layout.popup_freshman_spare_type, null);
            setContentView(layout);
            // The popup spans the full width, and only its height follows the content.
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            {
                ListView listView = (ListView) layout.findViewById(R.id.list_view);
                adapter = new SpareSpecificationAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the chosen object from the item's own list, so the check mark
                        // test by reference in getView works.
                        FreshmanSpareSpecificationInfo specificationInfo = spareData.getSpecification().get(position);
                        spareData.setSelectedSpecification(specificationInfo);
                        adapter.notifyDataSetChanged();
                        // mListView is used only for its main-thread handler. The 200 ms delay
                        // lets the new check mark be seen before the sheet closes.
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });
            }
        }

        class SpareSpecificationAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // A null specification list shows as an empty sheet, so getItem and getView are
                // never reached with a null list.
                return spareData.getSpecification() == null ? 0 : spareData.getSpecification().size();
            }

            @Override
            public Object getItem(int position) {
                return spareData.getSpecification().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_spare_type, null);
                    holder = new ViewHolder();
                    holder.typeTextView = (TextView) convertView.findViewById(R.id.type_text);
                    holder.checkedImageView = convertView.findViewById(R.id.checked_image);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                FreshmanSpareSpecificationInfo specificationInfo = spareData.getSpecification().get(position);
                holder.typeTextView.setText(specificationInfo.getTitle());
                // Compared by reference: the selection is always an element of this same list, set
                // in convertToSpareData or by a tap, so only that row shows the check mark.
                if (specificationInfo == spareData.getSelectedSpecification()) {
                    holder.checkedImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedImageView.setVisibility(View.GONE);
                }

                return convertView;
            }

            class ViewHolder {
                TextView typeTextView;
                View checkedImageView;
            }
        }
    }

    /**
     * Same bottom-sheet picker as SpareSpecificationPopup, using the same layouts but reading and
     * setting the item's color list and selected color.
     */
    private class SpareColorPopup extends PopupWindow {

        private SpareData spareData;
        private SpareColorAdapter adapter;

        public SpareColorPopup(SpareData spareData) {
            super(FreshmanSpareActivity.this);
            setAnimationStyle(android.R.style.Animation_Dialog);

            this.spareData = spareData;
            init();
        }

        private void init() {
            View layout = LayoutInflater.from(getApplication()).inflate(R.layout.popup_freshman_spare_type, null);
            setContentView(layout);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            {
                ListView listView = (ListView) layout.findViewById(R.id.list_view);
                adapter = new SpareColorAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The color object itself is stored, so the check in getView that compares
                        // by reference matches this row.
                        FreshmanSpareColorInfo colorInfo = spareData.getColor().get(position);
                        spareData.setSelectedColor(colorInfo);
                        adapter.notifyDataSetChanged();
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });
            }
        }

        class SpareColorAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // A null color list gives zero rows.
                return spareData.getColor() == null ? 0 : spareData.getColor().size();
            }

            @Override
            public Object getItem(int position) {
                return spareData.getColor().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_spare_type, null);
                    holder = new ViewHolder();
                    holder.typeTextView = (TextView) convertView.findViewById(R.id.type_text);
                    holder.checkedImageView = convertView.findViewById(R.id.checked_image);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                FreshmanSpareColorInfo colorInfo = spareData.getColor().get(position);
                holder.typeTextView.setText(colorInfo.getTitle());
                // Same check by reference as in the specification adapter.
                if (colorInfo == spareData.getSelectedColor()) {
                    holder.checkedImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkedImageView.setVisibility(View.GONE);
                }

                return convertView;
            }

            class ViewHolder {
                TextView typeTextView;
                View checkedImageView;
            }
        }
    }

    /**
     * Backs the main list with mDataList. Item ids are just positions, and all binding is handed
     * to setItemData.
     */
    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates and caches the row views only when there is no recycled view; a recycled
            // row gets its holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_freshman_spare, null);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                holder.spareNameTextView = (TextView) convertView.findViewById(R.id.spare_name_text);
                holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnail_image);
                holder.specificationButton = convertView.findViewById(R.id.specification_btn);
                holder.specificationTextView = (TextView) convertView.findViewById(R.id.specification_text);
                holder.colorButton = convertView.findViewById(R.id.color_btn);
                holder.colorTextView = (TextView) convertView.findViewById(R.id.color_text);
                holder.minusButton = convertView.findViewById(R.id.minus_btn);
                holder.countTextView = (TextView) convertView.findViewById(R.id.count_text);
                holder.plusButton = convertView.findViewById(R.id.plus_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SpareData spareData = mDataList.get(position);
            setItemData(holder, spareData);

            return convertView;
        }
    }

    /**
     * Extends the server entity with state that exists only on the client. The selected
     * specification and color point to elements of the inherited lists, and required items start
     * checked. Being static, it holds no reference to the activity.
     */
    private static class SpareData extends FreshmanSpareInfo {

        private boolean required;
        private boolean checked;

        /**
         * Starts at 1 from convertToSpareData; the minus button keeps it at 0 or above.
         */
        private int count;

        private FreshmanSpareSpecificationInfo selectedSpecification;
        private FreshmanSpareColorInfo selectedColor;

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public FreshmanSpareSpecificationInfo getSelectedSpecification() {
            return selectedSpecification;
        }

        public void setSelectedSpecification(FreshmanSpareSpecificationInfo selectedSpecification) {
            this.selectedSpecification = selectedSpecification;
        }

        public FreshmanSpareColorInfo getSelectedColor() {
            return selectedColor;
        }

        public void setSelectedColor(FreshmanSpareColorInfo selectedColor) {
            this.selectedColor = selectedColor;
        }
    }
}
