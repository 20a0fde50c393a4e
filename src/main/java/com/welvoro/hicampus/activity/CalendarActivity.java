/*
 * Shows the school calendar for the current semester as a grid or a list, with a popup for each
 * event's details and notification switch. onCreate starts a chain: the semester is loaded first,
 * and only its success loads that semester's events, which then shows the grid because no fragment
 * exists yet. The toggle button swaps between grid and list fragments kept under one tag, and both
 * are built from the event list held here. The popup reads the event's notification status from
 * the server and posts a change only when the switch differs from it, and the window is dimmed
 * while the popup is open. Every request shows a progress dialog and dismisses it on each outcome,
 * including failures.
 */
package com.welvoro.hicampus.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.CalendarEvent;
import com.welvoro.hicampus.entity.SemesterInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends FragmentActivity implements View.OnClickListener {
    private View mBackButton;
    private ImageView mToggleButton;
    private TextView mSemesterNameTextView;

    /**
     * Stays null until the semester request succeeds; the grid cannot be shown before then and the
     * events URL reads its id.
     */
    private SemesterInfo mSemesterInfo;
    /**
     * Set from the events response and passed to the grid fragment; it stays null if the events
     * request has not succeeded.
     */
    private String mCurrentDate;
    /**
     * Starts empty and is replaced as a whole, not appended to, when events load, so a list shown
     * before that is empty.
     */
    private ArrayList<CalendarEvent> mCalendarEventList = new ArrayList<>();

    /**
     * Null whenever no popup is open; the dismiss listener clears it, which lets a new popup be
     * created.
     */
    private CalendarEventPopup mCalendarEventPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        initComponents();
        loadSemesterInfo();
    }

    private void initComponents() {
        mBackButton = findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mToggleButton = (ImageView) findViewById(R.id.toggle_btn);
        mToggleButton.setOnClickListener(this);
        mSemesterNameTextView = (TextView) findViewById(R.id.semester_name_text);
    }

    @Override
    public void onClick(View view) {
        if (view == mBackButton) {
            finish();
        } else if (view == mToggleButton) {
            toggleCalendarContent();
        }
    }

    private void toggleCalendarContent() {
        // Both fragments are stored under the tag "calendar", so this lookup finds whichever is
        // current; with none yet, as on first load, the grid is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("calendar");
        if (fragment != null) {
            if (fragment instanceof CalendarGridFragment) {
                showListCalendar();
            } else if (fragment instanceof CalendarListFragment) {
                showGridCalendar();
            }
        } else {
            showGridCalendar();
        }
    }

    private void showListCalendar() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The list is passed as it stands now; the fragment is rebuilt on each toggle, so it picks
        // up a newer list on the next switch.
        transaction.replace(R.id.content_container, CalendarListFragment.newInstance(mCalendarEventList), "calendar");
        transaction.commitAllowingStateLoss();
        mToggleButton.setImageResource(R.drawable.calendar_list);
    }

    private void showGridCalendar() {
        // The grid needs the semester info, which may not have loaded yet
        if (mSemesterInfo == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container,
                CalendarGridFragment.newInstance(mCalendarEventList, mSemesterInfo.getOpenDate(), mSemesterInfo.getWeeks(), mCurrentDate),
                "calendar");
        // commitAllowingStateLoss lets this run from a network callback that may arrive after the
        // activity's state has been saved.
        transaction.commitAllowingStateLoss();
        mToggleButton.setImageResource(R.drawable.calendar_grid);
    }

    /**
     * A new popup is only created when none is showing, so a second request while one is open is
     * ignored. The dismiss listener restores the window and clears the field, so the next call
     * builds a fresh popup.
     */
    public void showCalendarEventPopup(CalendarEvent calendarEvent) {
        if (mCalendarEventPopup == null || !mCalendarEventPopup.isShowing()) {
            mCalendarEventPopup = new CalendarEventPopup(calendarEvent);
            mCalendarEventPopup.setAnimationStyle(android.R.style.Animation_Dialog);
            mCalendarEventPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
            mCalendarEventPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideWindowOverlayBackground();
                    mCalendarEventPopup = null;
                }
            });
            // The dim is applied after the popup is shown and undone only in the dismiss listener,
            // so every close path clears it.
            showWindowOverlayBackground();
        }
    }
    //设置遮罩
    private void showWindowOverlayBackground() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Lowering the window alpha to 0.7 fades the whole activity behind the popup;
        // hideWindowOverlayBackground sets it back to fully opaque.
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
    }

    private void hideWindowOverlayBackground() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        getWindow().setAttributes(params);
    }

    private void loadSemesterInfo() {
        AppUtils.showProgressDialog(this, false);
        final String requestUrl = "http://203.0.113.10/hicampus/rest/common/current/semester/get";
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        String data = response.getString("data");
                        Gson gson = new GsonBuilder().create();
                        SemesterInfo semesterInfo = gson.fromJson(data, SemesterInfo.class);
                        // Gson returns null when "data" holds no object; that case and any
                        // JSONException fall through to the generic failure below.
                        if (semesterInfo != null) {
                            // The dialog is dismissed before the success path because that path
                            // starts the events request, which shows its own dialog; dismissing
                            // afterwards would close the events dialog too early.
                            AppUtils.dismissProgressDialog();
                            onLoadSemesterInfoSuccess(semesterInfo);
                            return;
                        }
                    } else {
                        // A result other than "ok" shows the server's errmsg; if errmsg is
                        // missing, the JSONException leads to the generic message instead.
                        String errmsg = response.getString("errmsg");
                        onLoadSemesterInfoFailure(errmsg);
                        AppUtils.dismissProgressDialog();
                        return;
                    }
                }catch (JSONException e) {
                    //Ignore
                }

                // Reached after a JSONException or a null semester, so every failed parse ends
                // with one toast and a dismissed dialog.
                onLoadSemesterInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadSemesterInfoFailure();
                AppUtils.dismissProgressDialog();
            }
        });
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadSemesterInfoSuccess(SemesterInfo semesterInfo) {
        mSemesterInfo = semesterInfo;
        mSemesterNameTextView.setText(semesterInfo.getName());
        loadCalendarEvents();
    }

    private void onLoadSemesterInfoFailure(String errorMsg) {
        showToast(errorMsg);
    }

    /**
     * The no-argument overloads give each request a fixed fallback message for network errors and
     * unreadable replies.
     */
    private void onLoadSemesterInfoFailure() {
        onLoadSemesterInfoFailure("获取学期信息失败");
    }

    private void showToast(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
    /**
     * Runs only after a successful semester load, since the query needs mSemesterInfo's id.
     */
    private void loadCalendarEvents() {
        AppUtils.showProgressDialog(this, false);
        final String requestUrl = "http://203.0.113.10/hicampus/rest/biz/calendar/get?semesterId=" + mSemesterInfo.getId();
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        // currentDate is stored before the array is read, so it is kept even if
                        // reading "data" then fails.
                        CalendarActivity.this.mCurrentDate = response.getString("currentDate");
                        JSONArray jsonArray = response.getJSONArray("data");
                        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is read back as its JSON text and parsed by Gson on its
                            // own; an element that does not parse as JSON text throws
                            // JSONException, which fails the whole load.
                            String data = jsonArray.getString(i);
                            Gson gson = new GsonBuilder().create();
                            CalendarEvent event = gson.fromJson(data, CalendarEvent.class);
                            list.add(event);
                        }
                        // On success the whole list replaces the old one and the calendar is
                        // shown; on the first load no fragment exists yet, so this shows the grid.
                        onLoadCalendarEventsSuccess(list);
                        AppUtils.dismissProgressDialog();
                    } else {
                        String errmsg = response.getString("errmsg");
                        onLoadCalendarEventsFailure(errmsg);
                        AppUtils.dismissProgressDialog();
                    }
                }catch (JSONException e) {
                    onLoadCalendarEventsFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadCalendarEventsFailure();
                AppUtils.dismissProgressDialog();
            }
        });
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadCalendarEventsSuccess(ArrayList<CalendarEvent> list) {
        mCalendarEventList = list;
        toggleCalendarContent();
    }

    private void onLoadCalendarEventsFailure(String errorMsg) {
        showToast(errorMsg);
    }

    private void onLoadCalendarEventsFailure() {
        onLoadCalendarEventsFailure("获取校历数据失败");
    }

    /**
     * Posts the chosen notification setting for one event; on success or failure only a toast is
     * shown, and no state here changes.
     */
    private void saveCalendarEventPushStatus(CalendarEvent calendarEvent, boolean noticeOn) {
        AppUtils.showProgressDialog(this, false);
        final String requestUrl = "http://203.0.113.10/hicampus/rest/biz/calendar/pushsetting/save";
        Map<String, String> params = new HashMap<>();
        params.put("eventId", String.valueOf(calendarEvent.getId()));
        // The switch state is sent as "1" for on and "0" for off.
        params.put("type", noticeOn? "1" : "0");
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, requestUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        onSaveCalendarEventPushStatusSuccess();
                        AppUtils.dismissProgressDialog();
                    } else {
                        String errmsg = response.getString("errmsg");
                        onSaveCalendarEventPushStatusFailure(errmsg);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    onSaveCalendarEventPushStatusFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSaveCalendarEventPushStatusFailure();
                AppUtils.dismissProgressDialog();
            }
        });
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    private void onSaveCalendarEventPushStatusSuccess() {
        showToast("保存事件通知设定信息成功");
    }

    private void onSaveCalendarEventPushStatusFailure(String errorMsg) {
        showToast(errorMsg);
    }

    private void onSaveCalendarEventPushStatusFailure() {
        onSaveCalendarEventPushStatusFailure("保存事件通知设定信息失败");
    }

    /**
     * Popup owned by the activity that shows one event and its notification switch; it runs its
     * own status request and calls the activity to save changes.
     */
    private class CalendarEventPopup extends PopupWindow {
        private CalendarEvent calendarEvent;
        /**
         * Holds the status last read from the server, and is false until that reply arrives; the
         * confirm button compares the switch with it to decide whether to save.
         */
        private boolean initialPushOn;

        public CalendarEventPopup(CalendarEvent calendarEvent) {
            super(CalendarActivity.this);
            this.setAnimationStyle(android.R.style.Animation_Dialog);
            this.calendarEvent = calendarEvent;
            init();
        }

        private void init() {
            View view = LayoutInflater.from(CalendarActivity.this).inflate(R.layout.popup_calendar_event, null);
            this.setContentView(view);
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable together let a tap outside the popup or the back key
            // close it, and the transparent background lets the layout show its own shape.
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
            titleTextView.setText(calendarEvent.getTitle());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            TextView dateTextView = (TextView) view.findViewById(R.id.date_text);

            // When start and end compare equal with ==, one date is shown; otherwise both are
            // formatted and joined with "  -  ". Both are read as millisecond timestamps in the
            // device's default time zone.
            if (calendarEvent.getStartDate() == calendarEvent.getEndDate()) {
                String date = sdf.format(new Date(calendarEvent.getStartDate()));
                dateTextView.setText(date);
            } else {
                String startDate = sdf.format(new Date(calendarEvent.getStartDate()));
                String endDate = sdf.format(new Date(calendarEvent.getEndDate()));
                dateTextView.setText(startDate + "  -  " + endDate);
            }

            TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
            descriptionTextView.setText(calendarEvent.getDescription());

            final SwitchCompat noticeSwitch = (SwitchCompat) view.findViewById(R.id.notice_switch);
            // The request starts while the popup is being built, so the switch is unset until the
            // reply arrives and then set from it.
            loadCalendarEventPushStatus(noticeSwitch);

            Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Button confirmButton = (Button) view.findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A save is sent only when the switch differs from the loaded status; for
                    // example, loaded false and switched on sends "1", while leaving it unchanged
                    // sends nothing. The popup closes either way.
                    if (noticeSwitch.isChecked() != initialPushOn) {
                        saveCalendarEventPushStatus(calendarEvent, noticeSwitch.isChecked());
                    }
                    dismiss();
                }
            });
        }

        private void loadCalendarEventPushStatus(final SwitchCompat noticeSwitch) {
            AppUtils.showProgressDialog(CalendarActivity.this, false);
            String requestUrl = "http://203.0.113.10/hicampus/rest/biz/calendar/customnotice/status/get?eventId=" + calendarEvent.getId();
            CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The "result" field is not checked here; only a "data" value of exactly
                        // "true" turns the switch on, and any other value turns it off.
                        String status = response.getString("data");
                        initialPushOn = "true".equals(status);
                        noticeSwitch.setChecked(initialPushOn);
                    } catch (JSONException e) {
                        showToast("加载事件通知设定信息失败");
                    }
                    AppUtils.dismissProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("加载事件通知设定信息失败");
                    AppUtils.dismissProgressDialog();
                }
            });
            request.useCommonErrorHandling(CalendarActivity.this);
            AppUtils.getRequestQueue().add(request);
        }
    }
}
