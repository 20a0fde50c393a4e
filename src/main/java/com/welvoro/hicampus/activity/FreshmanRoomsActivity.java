/*
 * Shows the rooms assigned to the signed-in freshman, fetched by a Volley GET that sends the
 * stored user id as the admission ticket parameter. A successful reply's "rooms" array is parsed
 * with Gson into FreshmanDormitoryInfo objects. These replace mDataList and are shown through a
 * new DataAdapter. Any failure shows a toast and closes the activity. Rows reuse their views
 * through ViewHolder, and tapping a row opens FreshmanRoomDetailActivity for that room.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanDormitoryInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshmanRoomsActivity extends Activity implements View.OnClickListener {

    /**
     * Starts as an immutable empty list, so getCount returns 0 until data arrives. Loading swaps
     * in a whole new list instead of adding to this one.
     */
    private List<FreshmanDormitoryInfo> mDataList = Collections.emptyList();

    private Button mBackButton;
    private ListView mListView;

    /**
     * A new adapter is made for each loaded list instead of notifying the old one.
     */
    private DataAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_freshman_rooms);

        // 初始化控件
        initComponents();

        // 加载room数据
        loadRoomList();
    }

    /**
     * Must run before loadRoomList, because the load callbacks write into mListView.
     */
    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_view);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        if (v == mBackButton) {
            finish();
        }
    }

    /**
     * Builds two fixed rooms and installs the adapter the same way onLoadRoomsSuccess does. Bed
     * numbers are kept as one comma-separated string, for example "1,4".
     */
    private void testLoadRoomList() {
        mDataList = new ArrayList<>();

        FreshmanDormitoryInfo room1 = new FreshmanDormitoryInfo();
        room1.setBuildingName("东区1号");
        room1.setRoomNo("201");
        room1.setRoomTypeName("普通四人间");
        room1.setOriented("南");
        room1.setValidateBedNo("1,2,3,4");
        mDataList.add(room1);

        FreshmanDormitoryInfo room2 = new FreshmanDormitoryInfo();
        room2.setBuildingName("东区1号");
        room2.setRoomNo("202");
        room2.setRoomTypeName("普通四人间");
        room2.setOriented("南");
        room2.setValidateBedNo("1,4");
        mDataList.add(room2);

        mAdapter = new DataAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void loadRoomList() {
        // Every exit path of both listeners below dismisses this dialog: ok, server error, JSON
        // error and network error.
        AppUtils.showProgressDialog(this, false);

        String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
        String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/domitory/list?admissionTicketId="
                + admissionTicketId;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If "result" is missing, getString throws JSONException, so the catch shows
                    // the generic message.
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        JSONArray jsonArray = response.getJSONArray("rooms");

                        List<FreshmanDormitoryInfo> dormitoryList = new ArrayList<FreshmanDormitoryInfo>();
                        // Each array element is read back as a JSON string and mapped by Gson, so
                        // the list keeps the server's order.
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String json = jsonArray.getString(i);
                            Gson gson = new GsonBuilder().create();
                            FreshmanDormitoryInfo dormitory = gson.fromJson(json, FreshmanDormitoryInfo.class);
                            dormitoryList.add(dormitory);
                        }

                        // The list is installed before the dialog is dismissed.
                        onLoadRoomsSuccess(dormitoryList);
                        AppUtils.dismissProgressDialog();

                    } else {
                        // A reply that is not ok and has no "errmsg" throws here before
                        // onLoadRoomsFailure runs, so the user sees the generic message instead.
                        String message = response.getString("errmsg");

                        onLoadRoomsFailure(message);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    onLoadRoomsFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors, such as no connection or a non-success HTTP status, land here and
                // use the default failure text.
                onLoadRoomsFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        // A GET with a null body; all parameters travel in the query string.
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, successListener, errorListener);
        request.useCommonErrorHandling(this);

        AppUtils.getRequestQueue().add(request);
    }

    private void onLoadRoomsSuccess(List<FreshmanDormitoryInfo> dormitoryList) {
        // Replacing the list and setting a new adapter makes the ListView rebuild every row from
        // the new data.
        mDataList = dormitoryList;
        mAdapter = new DataAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void onLoadRoomsFailure() {
        onLoadRoomsFailure("加载数据失败");
    }

    /**
     * Loading failure ends the screen, so the user returns to the previous activity.
     */
    private void onLoadRoomsFailure(String message) {
        showToast(message);
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs for both newly inflated and recycled rows. Every field, the click listener and the
     * image are set each time so a reused row never shows an earlier room.
     */
    private void setItemData(ViewHolder holder, final FreshmanDormitoryInfo dormitoryInfo) {
        holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dormitoryInfo is final so the listener opens the room bound at this call, even
                // after the row view is reused.
                Intent intent = FreshmanRoomDetailActivity.createIntent(FreshmanRoomsActivity.this, dormitoryInfo);

                startActivity(intent);
            }
        });

        if (dormitoryInfo.getBuildingThumbnailUrl() != null) {
            String thumbnailUrlPath = dormitoryInfo.getBuildingThumbnailUrl();
            // Only one leading slash is removed so the path joins the base URL, which ends in "/",
            // cleanly; "/img/a.jpg" becomes "img/a.jpg".
            if (thumbnailUrlPath.startsWith("/")) {
                thumbnailUrlPath = thumbnailUrlPath.substring(1);
            }
            String thumbnailUrl = "http://203.0.113.10/hicampus/" + thumbnailUrlPath;

            Glide.with(this)
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(holder.buildingImageView);
        } else {
            // Cancels any Glide load still pending on a recycled view, so an earlier room's image
            // cannot replace the default image later.
            Glide.clear(holder.buildingImageView);
            holder.buildingImageView.setImageResource(R.drawable.default_image);
        }

        String buildingName = dormitoryInfo.getBuildingName();
        // A null field is shown as empty text rather than left alone, which would keep a recycled
        // row's old value.
        if (buildingName != null) {
            holder.buildingNameTextView.setText(buildingName);
        } else {
            holder.buildingNameTextView.setText("");
        }

        String roomNo = dormitoryInfo.getRoomNo();
        if (roomNo != null) {
            holder.roomNoTextView.setText(roomNo);
        } else {
            holder.roomNoTextView.setText("");
        }

        String roomTypeName = dormitoryInfo.getRoomTypeName();
        if (roomTypeName != null) {
            holder.roomTypeNameTextView.setText(roomTypeName);
        } else {
            holder.roomTypeNameTextView.setText("");
        }

        String oriented = dormitoryInfo.getOriented();
        if (oriented != null) {
            holder.orientedTextView.setText(oriented);
        } else {
            holder.orientedTextView.setText("");
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so findViewById runs once per
     * inflated row.
     */
    private static class ViewHolder {
        private View clickableLayout;
        private ImageView buildingImageView;
        private TextView buildingNameTextView;
        private TextView roomNoTextView;
        private TextView roomTypeNameTextView;
        private TextView orientedTextView;
    }

    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mDataList at each call, so the count follows whichever list is current.
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means the ListView has no recycled row to give, so a new one is
            // inflated and its holder attached.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplication())
                        .inflate(R.layout.item_freshman_room, null);
                holder = new ViewHolder();

                holder.clickableLayout = convertView.findViewById(R.id.clickable_layout);
                holder.buildingImageView = (ImageView) convertView.findViewById(R.id.building_image);
                holder.buildingNameTextView = (TextView) convertView.findViewById(R.id.building_name_text);
                holder.roomNoTextView = (TextView) convertView.findViewById(R.id.room_no_text);
                holder.roomTypeNameTextView = (TextView) convertView.findViewById(R.id.room_type_name_text);
                holder.orientedTextView = (TextView) convertView.findViewById(R.id.oriented_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Data comes from mDataList at this position, matching getCount and getItem.
            FreshmanDormitoryInfo dormitoryInfo = mDataList.get(position);
            setItemData(holder, dormitoryInfo);

            return convertView;
        }
    }
}
