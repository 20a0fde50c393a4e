/*
 * Shows the transaction records of a campus card in three tabs (today, week, month) once the user
 * enters the card password. The password prompt stores the password and selects tab 0. selectTab
 * recolors the tabs and calls obtainCardInfo, which either shows that tab's cached PostCardInfo or
 * clears the list and sends a GET request through obtainDataFromServer. Each tab has its own
 * response listener, which parses the reply into that tab's cache field but touches the shared
 * adapter and error text only if mCurrentMode still names its tab. A late reply for a tab the user
 * has left is therefore stored but not shown.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.PostCardInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;
import com.welvoro.hicampus.view.AlertDialog;
import com.welvoro.hicampus.view.PasswordDialog;

import java.text.SimpleDateFormat;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one adapter for all three tabs; switching tabs swaps the PostCardInfo the adapter reads
 * rather than creating new lists.
 */
public class CardActivity extends Activity {
    private TextView mErrorTv;
    private TextView mToday;
    private TextView mWeek;
    private TextView mMonth;
    private View mTodayBottom;
    private View mWeekBottom;
    private View mMonthBottom;
    private TextView mCardIdTv;
    private TextView mSumTv;
    private ListView mListView;
    private CardInfoAdapter mAdapter;
    private LayoutInflater mInflater;
    private String mPassWord;
    /**
     * Index of the selected tab: 0 is today, 1 is week, and any other value is month.
     * obtainDataFromServer reads it to pick the request type and listener, and each listener
     * compares against it before changing the list.
     */
    private int mCurrentMode=0;
    /**
     * Per-tab caches written only by the listeners on an "ok" reply. A cache that is null or has
     * no records makes obtainCardInfo fetch again, so an empty result is never reused.
     */
    private PostCardInfo mToadyInfo;
    private PostCardInfo mWeekInfo;
    private PostCardInfo mMonthInfo;
    /**
     * Parallel three-element arrays indexed by tab position, used only by selectTab to color the
     * chosen title and its underline.
     */
    private TextView[] mTabTitle;
    private View[] mTabBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before initView, because every view is looked up by id there.
        setContentView(R.layout.activity_card);
        initView();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        mErrorTv = (TextView) findViewById(R.id.error);
        mCardIdTv = (TextView) findViewById(R.id.card_id);
        mSumTv = (TextView) findViewById(R.id.totle);
        mToday = (TextView) findViewById(R.id.today);
        mWeek = (TextView) findViewById(R.id.week);
        mMonth = (TextView) findViewById(R.id.month);
        mTabTitle=new TextView[3];
        mTabTitle[0]=mToday;
        mTabTitle[1]=mWeek;
        mTabTitle[2]=mMonth;
        mToday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        mWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        mMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        mTodayBottom=findViewById(R.id.today_bottom);
        mWeekBottom=findViewById(R.id.week_bottom);
        mMonthBottom=findViewById(R.id.month_bottom);
        mTabBottom=new View[3];
        mTabBottom[0]=mTodayBottom;
        mTabBottom[1]=mWeekBottom;
        mTabBottom[2]=mMonthBottom;
        mListView = (ListView) findViewById(R.id.card_detail);
        mAdapter=new CardInfoAdapter(this);
        mListView.setAdapter(mAdapter);
        View back=findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Tapping the error text retries the current tab. obtainCardInfo fetches again because a
        // failed tab's cache is still null or empty.
        mErrorTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                obtainCardInfo(mCurrentMode);
            }
        });
        mInflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The prompt opens as the last setup step. Nothing is requested until a non-empty password
        // is confirmed.
        showPassWordDialog();
    }

    /**
     * Prompts for the card password. Cancel closes the activity, an empty entry shows a dialog
     * that reopens this prompt, and a non-empty entry is stored in mPassWord and then loads tab 0.
     */
    private void showPassWordDialog(){
        PasswordDialog dialog=new PasswordDialog(this).builder().setCancelable(false).setTitle("请输入一卡通密码").setCancelable(false).setHint("请输入一卡通密码").setPositiveButton("确定", new PasswordDialog.OnPasswdClickListener() {
            @Override
            public void onClick(View view, String passwd) {
                if(TextUtils.isEmpty(passwd)){
                    showPasswdEmptyDialog();
                }else{
                    mPassWord=passwd;
                    // Always starts from tab 0 after a password is accepted, including after a
                    // retry for a wrong password that was entered while on another tab.
                    selectTab(0);
                }
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Builds the record request for the tab in mCurrentMode and queues it. The type parameter and
     * the listener are chosen together, so the reply lands in the matching cache. For example,
     * mCurrentMode 1 appends type=week and uses WeekReponseListener. The progress dialog opened
     * here is closed by whichever callback runs.
     */
    private void obtainDataFromServer() {
            AppUtils.showProgressDialog(this,false);
            String userId = AppUtils.getSharedPreferencesManager().getUserId();
            // Uri.encode percent-encodes the user id and password, so characters such as & or
            // spaces cannot split the query string.
            String url = "http://203.0.113.36/hicampus/poscard/record?userId=" + Uri.encode(userId) + "&userPwd=" + Uri.encode(mPassWord);
            Response.Listener<JSONObject> listener;
            if(mCurrentMode==0){
                url+="&type=today";
                listener=new TodayReponseListener();
            }else if(mCurrentMode==1){
                url+="&type=week";
                listener=new WeekReponseListener();
            }else{
                url+="&type=month";
                listener=new MonthReponseListener();
            }
            // Called on a network or HTTP failure. Unlike the success listeners, this path does
            // not check mCurrentMode, so the error text replaces the list on whichever tab is
            // selected when the failure arrives.
            CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null,listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                   AppUtils.dismissProgressDialog();
                    if (volleyError instanceof NoConnectionError) {
                        showErrorDialog("一卡通信息获取失败");
                    } else {
                        showErrorDialog("一卡通信息获取失败");
                    }
                    // The cache is left unchanged, so the tab fetches again on the next visit or
                    // when the error text is tapped.
                    mErrorTv.setVisibility(View.VISIBLE);
                    mErrorTv.setText("一卡通信息获取失败");
                    mListView.setVisibility(View.INVISIBLE);
                }
            });
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }
    /**
     * Highlights the title and underline at position and resets the other two, then loads that
     * tab's data. The loop covers exactly the three array slots.
     */
    private void selectTab(int position){
        for(int i=0;i<3;i++){
            if(position==i){
                mTabTitle[i].setTextColor(getResources().getColor(R.color.tab_text_selected));
                mTabBottom[i].setBackgroundColor(getResources().getColor(R.color.tab_text_selected));
            }else{
                mTabTitle[i].setTextColor(getResources().getColor(R.color.tab_text_normal));
                // fully transparent white
                mTabBottom[i].setBackgroundColor(0x00FFFFFF);
            }
        }
        obtainCardInfo(position);
    }
    /**
     * Records index as the current mode and shows the list. It then either displays the cached
     * info for that tab or clears the adapter and fetches. Clearing first keeps the previous tab's
     * rows off the screen while the request runs. For example, moving from today to week while
     * mWeekInfo is null shows an empty list and requests type=week.
     */
    private void obtainCardInfo(int index){
        mCurrentMode=index;
        mErrorTv.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.VISIBLE);
        if(index==0){
            if(mToadyInfo==null||mToadyInfo.getRecords().size()==0){
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();
                obtainDataFromServer();
            }else{
                mAdapter.setData(mToadyInfo);
                mAdapter.notifyDataSetChanged();
            }
        }else if(index==1){
            if(mWeekInfo==null||mWeekInfo.getRecords().size()==0){
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();
                obtainDataFromServer();
            }else{
                mAdapter.setData(mWeekInfo);
                mAdapter.notifyDataSetChanged();
            }
        }else{
            if(mMonthInfo==null||mMonthInfo.getRecords().size()==0){
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();
                obtainDataFromServer();
            }else{
                mAdapter.setData(mMonthInfo);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Informational only; the positive button adds no further action.
     */
    private void showErrorDialog(String msg){
        new AlertDialog(this).builder().setTitle("错误").setMsg(msg).setCancelable(false).setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }).show();
    }
    /**
     * Acknowledging returns to the password prompt. The user keeps looping until they enter a
     * non-empty password or cancel.
     */
    private void showPasswdEmptyDialog(){
        new AlertDialog(this).builder().setTitle("错误").setMsg("密码不能为空，请重新输入！").setCancelable(false).setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View view) {
               showPassWordDialog();
            }
        }).show();
    }
    /**
     * Reached when a reply carries errcode 9999. Retry reopens the password prompt and cancel
     * closes the activity. No cache is written, so the next tab selection fetches again.
     */
    private void showPassWordErrorDialog(){
        new AlertDialog(this).builder().setCancelable(false).setTitle("错误").setCancelable(false).setMsg("密码错误，请重新输入").setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPassWordDialog();

            }
        }).setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View view) {
                CardActivity.this.finish();
            }
        }).show();
    }
    /**
     * Binds the records of one PostCardInfo to timeline rows. With null data the count is 0, so
     * getView is never asked for a row.
     */
    private class CardInfoAdapter extends BaseAdapter{
        private PostCardInfo mPostcardInfo;
        private Context mContext;
        private LayoutInflater mInflater;
        private SimpleDateFormat mformat;
        public CardInfoAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(context);
            // Formats month and day only, using the device's default time zone; the year is not
            // shown.
            mformat=new SimpleDateFormat("MM月dd日");
        }
        public void setData(PostCardInfo info){
            mPostcardInfo=info;
        }
        @Override
        public int getCount() {
            return mPostcardInfo==null?0:mPostcardInfo.getRecords().size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemWrapper itemWrapper;
            // Inflates a row once and keeps its child views in an ItemWrapper tag for reuse. Both
            // dividers are set visible on every pass, so recycled rows start from the same state.
            if(view==null){
                itemWrapper = new ItemWrapper();
                view=mInflater.inflate(R.layout.card_list_item,null);
                itemWrapper.mDateTv=(TextView)view.findViewById(R.id.card_date);
                itemWrapper.mTopDivider=view.findViewById(R.id.card_top_div);
                itemWrapper.mBottomDivider=view.findViewById(R.id.card_bottom_div);
                itemWrapper.mDotView=(ImageView)view.findViewById(R.id.card_dot);
                itemWrapper.mContentTv=(TextView)view.findViewById(R.id.card_content);
                itemWrapper.mBottomDivider.setVisibility(View.VISIBLE);
                itemWrapper.mTopDivider.setVisibility(View.VISIBLE);
                view.setTag(itemWrapper);
            }else{
                itemWrapper = (ItemWrapper) view.getTag();
                itemWrapper.mBottomDivider.setVisibility(View.VISIBLE);
                itemWrapper.mTopDivider.setVisibility(View.VISIBLE);
            }
            PostCardInfo.Record record = mPostcardInfo.getRecords().get(i);
            // Long.valueOf turns record.date into a Long, which SimpleDateFormat formats as
            // milliseconds since the epoch.
            itemWrapper.mDateTv.setText(mformat.format(Long.valueOf(record.date)));
            // Only the type "recharge" gets the recharge dot, background and label. Every other
            // type, including null, is shown as spending.
            if("recharge".equals(record.type)){
                itemWrapper.mDotView.setBackgroundResource(R.drawable.card_recharge_dot);
                itemWrapper.mContentTv.setBackgroundResource(R.drawable.card_recharge_bg);
                itemWrapper.mContentTv.setText("充值"+record.money+"元");
            }else{
                itemWrapper.mDotView.setBackgroundResource(R.drawable.card_cost_dot);
                itemWrapper.mContentTv.setBackgroundResource(R.drawable.card_cost_bg);
                itemWrapper.mContentTv.setText("消费"+record.money+"元");
            }
            return view;
        }
    }
    /**
     * View holder stored as each row's tag, so child views are looked up only when a row is first
     * inflated.
     */
    private class ItemWrapper{
        public View mTopDivider;
        public View mBottomDivider;
        public TextView mDateTv;
        public ImageView mDotView;
        public TextView mContentTv;
    }
    /**
     * Handles replies for the today tab. An "ok" result is always parsed into mToadyInfo, but the
     * list changes only if mode 0 is still selected. errcode 9999 starts the password retry, and
     * any other error shows errmsg. A missing result, errcode or errmsg key makes org.json throw
     * JSONException, which falls into the catch block.
     */
    private class TodayReponseListener implements  Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject postCardInfoJsonObject) {
            AppUtils.dismissProgressDialog();
            try {
                if ("ok".equals(postCardInfoJsonObject.getString("result"))) {
                    mToadyInfo = JSONTool.parsePostCardInfo(postCardInfoJsonObject);
                    if(mCurrentMode==0){
                        mAdapter.setData(mToadyInfo);
                        mAdapter.notifyDataSetChanged();
                        // An "ok" reply with zero records shows the no-records text. Such a cache
                        // counts as empty, so the next visit to the tab requests again.
                        if(mToadyInfo.getRecords().size()==0){
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("没有相关记录");
                            mListView.setVisibility(View.INVISIBLE);
                        }else{
                            mErrorTv.setVisibility(View.INVISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String resultCode = postCardInfoJsonObject.getString("errcode");
                    if ("9999".equals(resultCode)) {
                        showPassWordErrorDialog();
                    } else {
                        String errorMsg = postCardInfoJsonObject.getString("errmsg");
                        showErrorDialog(errorMsg);
                        // The error dialog appears whatever tab is selected, but the list is
                        // cleared only if this tab is still current.
                        if(mCurrentMode==0){
                            mAdapter.setData(null);
                            mAdapter.notifyDataSetChanged();
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("一卡通信息获取失败");
                            mListView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                showErrorDialog("一卡通信息获取失败");
                if(mCurrentMode==0){
                    mAdapter.setData(null);
                    mAdapter.notifyDataSetChanged();
                    mErrorTv.setVisibility(View.VISIBLE);
                    mErrorTv.setText("一卡通信息获取失败");
                    mListView.setVisibility(View.INVISIBLE);
                }
            }
            // Card id and balance are refreshed from this cache whenever it holds data. This
            // happens even if another tab is now selected, or this reply failed and an earlier
            // cache remains.
            if(mToadyInfo!=null){
                mCardIdTv.setText(mToadyInfo.getPostCardId());
                mSumTv.setText(""+mToadyInfo.getRemainSum());
            }
        }
    }
    /**
     * Same flow as TodayReponseListener, but it writes mWeekInfo and checks mode 1.
     */
    private class WeekReponseListener implements  Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject postCardInfoJsonObject) {
            AppUtils.dismissProgressDialog();
            try {
                if ("ok".equals(postCardInfoJsonObject.getString("result"))) {
                    mWeekInfo = JSONTool.parsePostCardInfo(postCardInfoJsonObject);
                    if(mCurrentMode==1){
                        mAdapter.setData(mWeekInfo);
                        mAdapter.notifyDataSetChanged();
                        if(mWeekInfo.getRecords().size()==0){
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("没有相关记录");
                            mListView.setVisibility(View.INVISIBLE);
                        }else{
                            mErrorTv.setVisibility(View.INVISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String resultCode = postCardInfoJsonObject.getString("errcode");
                    if ("9999".equals(resultCode)) {
                        showPassWordErrorDialog();
                    } else {
                        String errorMsg = postCardInfoJsonObject.getString("errmsg");
                        showErrorDialog(errorMsg);
                        if(mCurrentMode==1){
                            mAdapter.setData(null);
                            mAdapter.notifyDataSetChanged();
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("一卡通信息获取失败");
                            mListView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                showErrorDialog("一卡通信息获取失败");
                if(mCurrentMode==1){
                    mAdapter.setData(null);
                    mAdapter.notifyDataSetChanged();
                    mErrorTv.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);
                    mErrorTv.setText("一卡通信息获取失败");
                }
            }
            // The header takes the week cache's card id and balance when that cache is set, so the
            // last listener to run decides what the header shows.
            if(mWeekInfo!=null){
                mCardIdTv.setText(mWeekInfo.getPostCardId());
                mSumTv.setText("" + mWeekInfo.getRemainSum());
            }
        }
    }

    /**
     * Same flow as TodayReponseListener, but it writes mMonthInfo and checks mode 2.
     */
    private class MonthReponseListener implements  Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject postCardInfoJsonObject) {
            AppUtils.dismissProgressDialog();
            try {
                if ("ok".equals(postCardInfoJsonObject.getString("result"))) {
                    mMonthInfo = JSONTool.parsePostCardInfo(postCardInfoJsonObject);
                    if(mCurrentMode==2){
                        mAdapter.setData(mMonthInfo);
                        mAdapter.notifyDataSetChanged();
                        if(mMonthInfo.getRecords().size()==0){
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("没有相关记录");
                            mListView.setVisibility(View.INVISIBLE);
                        }else{
                            mErrorTv.setVisibility(View.INVISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String resultCode = postCardInfoJsonObject.getString("errcode");
                    if ("9999".equals(resultCode)) {
                        showPassWordErrorDialog();
                    } else {
                        String errorMsg = postCardInfoJsonObject.getString("errmsg");
                        showErrorDialog(errorMsg);
                        if(mCurrentMode==2){
                            mAdapter.setData(null);
                            mAdapter.notifyDataSetChanged();
                            mErrorTv.setVisibility(View.VISIBLE);
                            mErrorTv.setText("一卡通信息获取失败");
                            mListView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                showErrorDialog("一卡通信息获取失败");
                if(mCurrentMode==2){
                    mAdapter.setData(null);
                    mAdapter.notifyDataSetChanged();
                    mErrorTv.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);
                    mErrorTv.setText("一卡通信息获取失败");
                }
            }
            // The header takes the month cache's values when set, in the same way as the other two
            // listeners.
            if(mMonthInfo!=null){
                mCardIdTv.setText(mMonthInfo.getPostCardId());
                mSumTv.setText("" + mMonthInfo.getRemainSum());
            }
        }
    }

}
