/*
 * Builds the campus "life" tab: a grid of function tiles picked from the saved comma-separated
 * permissions, an auto-rolling banner pager fed by the host MainActivity, and two badge images
 * that show whether the local database holds any campus notices or news. onCreateView wires all of
 * this and registers a broadcast receiver that raises a badge when a push message of a matching
 * type arrives. onResume re-reads the database and rebuilds the grid, so permissions saved by a
 * login made meanwhile appear as tiles. Banner rolling starts in onCreateView and onStart and
 * stops in onStop and onDestroyView, and onDestroyView also unregisters the receiver. Tile, notice
 * and news clicks go to the login screen when the user is not logged in.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;
import com.welvoro.hicampus.view.CirclePageIndicator;
import com.welvoro.hicampus.view.HeadViewAdapter;
import com.welvoro.hicampus.view.HeadViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeFragment extends Fragment {
    private HeadViewPager mHeadViewPager;
    private HeadViewAdapter mHeadViewAdapter;
    private CirclePageIndicator mPageIndicator;

    private GridView mGridView;
    private FunctionAdapter mFunctionAdapter;
    private ImageView mNoticeNew;
    private ImageView mNewsNew;
    private BroadcastReceiver mNoticeReeiver;
    private DatabaseManager mDbManager;

    @Override
    public void onAttach(Activity activity) {
        // Created on attach so it exists before onCreateView and onResume reach updateNewFlag,
        // which queries it.
        mDbManager = new DatabaseManager(activity);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not taken from the
        // container.
        View view = inflater.inflate(R.layout.fragment_life, null);
        mGridView = (GridView) view.findViewById(R.id.function_module);
        mFunctionAdapter = new FunctionAdapter(getActivity());
        // function_bar is looked up in the host activity's layout, not in this fragment's view. If
        // it is absent, the code only logs and goes on.
        View functionBar = getActivity().findViewById(R.id.function_bar);
        if (functionBar == null) {
            Log.e("", "null");
        } else {
            functionBar.setVisibility(View.VISIBLE);
        }

        Consts.Function[] functions = getFunctions();
        mFunctionAdapter.setDatas(functions);
        mGridView.setAdapter(mFunctionAdapter);
        // A transparent selector hides the grid's default press highlight; clicks are handled on
        // the tile icons instead.
        mGridView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mHeadViewPager = (HeadViewPager) view.findViewById(R.id.view_pager);
        mHeadViewPager.setOffscreenPageLimit(1);
        mHeadViewAdapter = new HeadViewAdapter(getActivity());
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mHeadViewAdapter.setBannerSources(((MainActivity) getActivity()).getBannerSources());
        mHeadViewPager.setAdapter(mHeadViewAdapter);
        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mPageIndicator.setViewPager(mHeadViewPager);
        mHeadViewPager.startRollingAnimation();

        mNoticeReeiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is parsed as JSON, and only its "type" field is used: "news" and
                // "campusnotice" each raise their own badge, and other types are ignored. A
                // malformed body or a missing "type" throws JSONException, which is swallowed, so
                // no badge changes.
                String message = intent.getStringExtra("PUSH_MESSAGE");
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String type = jsonObject.getString("type");
                    if ("news".equals(type)) {
                        mNewsNew.setVisibility(View.VISIBLE);
                    } else if ("campusnotice".equals(type)) {
                        mNoticeNew.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // just ignore
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.welvoro.hicampus.UPDATE");
        // This registration is paired with the unregisterReceiver call in onDestroyView. Each
        // onCreateView registers a new receiver object, so the two calls must stay balanced.
        getActivity().registerReceiver(mNoticeReeiver, intentFilter);

        // The badge views must be assigned before updateNewFlag below, which sets their
        // visibility.
        mNoticeNew = (ImageView) view.findViewById(R.id.notice_new);
        mNewsNew = (ImageView) view.findViewById(R.id.news_new);
        updateNewFlag();

        View noticeBtn = view.findViewById(R.id.notice_button);
        noticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Login state is checked at click time, so a login made after the view was built
                // takes effect without rebuilding.
                if (AppUtils.getSharedPreferencesManager().hasLogined()) {
                    intent.setClass(getActivity(), NoticeActivity.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                startActivity(intent);
            }
        });

        View infoBtn = view.findViewById(R.id.news_button);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (AppUtils.getSharedPreferencesManager().hasLogined()) {
                    intent.setClass(getActivity(), NewsActivity.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        updateNewFlag();
        // This rebuilds the tiles from the current permissions, so returning from LoginActivity
        // shows the functions that the server granted.
        updateFunction();
        super.onResume();
    }

    private void updateNewFlag() {
        // A badge is shown when at least one stored row of that type exists. For example, 0
        // notices gives INVISIBLE, which still keeps the badge's layout space, unlike GONE.
        List<NoticeInfo> notices = mDbManager.query("campusnotice");
        if (notices.size() == 0) {
            mNoticeNew.setVisibility(View.INVISIBLE);
        } else {
            mNoticeNew.setVisibility(View.VISIBLE);
        }

        List<NoticeInfo> news = mDbManager.query("news");
        if (news.size() == 0) {
            mNewsNew.setVisibility(View.INVISIBLE);
        } else {
            mNewsNew.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check covers onStart running without a view having been created.
        if (mHeadViewPager != null) {
            mHeadViewPager.startRollingAnimation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike onStart, there is no null check here, so this relies on onCreateView having set
        // the pager.
        mHeadViewPager.stopRollingAnimation();
    }

    @Override
    public void onDestroyView() {
        // getActivity() must still be non-null here, and the receiver must be the one registered
        // in onCreateView.
        getActivity().unregisterReceiver(mNoticeReeiver);

        mHeadViewPager.stopRollingAnimation();
        super.onDestroyView();
    }


    /**
     * A view holder stored as each grid cell's tag, so recycled cells skip the findViewById
     * lookups.
     */
    class ImgTextWrapper {
        ImageView imageView;
        TextView textView;
    }

    /**
     * setDatas must be called before the grid asks for getCount, because mDatas.length is read
     * with no null check. With two permitted functions the count is 3: positions 0 and 1 are
     * functions and position 2 is the add cell.
     */
    public class FunctionAdapter extends BaseAdapter {

        private Context context;
        private Consts.Function[] mDatas;

        public FunctionAdapter(Context c) {
            context = c;
        }

        public void setDatas(Consts.Function[] datas) {
            this.mDatas = datas;
        }

        // The last cell is the "add module" entry
        @Override
        public int getCount() {
            return mDatas.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the Function; callers needing the function
            // must index the data array themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ImgTextWrapper wrapper = null;
            // Padding is applied only when a cell is inflated; recycled cells keep the padding
            // they already have.
            if (v == null) {
                wrapper = new ImgTextWrapper();
                LayoutInflater vi = LayoutInflater.from(context);
                v = vi.inflate(R.layout.function_item, null);
                wrapper.imageView = (ImageView) v.findViewById(R.id.function_icon);
                wrapper.textView = (TextView) v.findViewById(R.id.function_title);
                v.setTag(wrapper);
                v.setPadding(15, 15, 15, 15);
            } else {
                wrapper = (ImgTextWrapper) v.getTag();
            }

            if (position == mDatas.length) {
                wrapper.imageView.setBackgroundResource(R.drawable.icon_add);
                wrapper.textView.setText("模块添加");
                // The listener is replaced on every bind, so a recycled cell never keeps the
                // previous function's action. It sits on the icon only, not on the whole cell.
                wrapper.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFunction(null);
                    }
                });
            } else {
                final Consts.Function function = mDatas[position];
                wrapper.imageView.setBackgroundResource(function.icon);
                wrapper.textView.setText(function.name);
                wrapper.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFunction(function);
                    }
                });
            }

            return v;
        }

        /**
         * Maps a tile to its screen. A null item, from the add cell, opens AddFunctionActivity
         * with type "life" and no login check. The two lost-and-found keys open FindlostActivity,
         * and the two one-card keys open CardActivity, or LoginActivity when not logged in.
         */
        private void startFunction(Consts.Function item) {
            Intent intent = new Intent();
            Class<?> cls = null;
            boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
            if (item == null) {
                intent.putExtra("type", "life");
                cls = AddFunctionActivity.class;
            } else if ("studentlostandfound".equals(item.key)
                    || "stafflostandfound".equals(item.key)) {
                if (hasLogined) {
                    cls = FindlostActivity.class;
                } else {
                    cls = LoginActivity.class;
                }
            } else if ("studentonecard".equals(item.key)
                    || "staffonecard".equals(item.key)) {
                if (hasLogined) {
                    cls = CardActivity.class;
                } else {
                    cls = LoginActivity.class;
                }
            }

            intent.setClass(getActivity(), cls);
            startActivity(intent);
        }

    }

    public void updateFunction() {
        Consts.Function[] functions = getFunctions();
        // A new adapter is built instead of changing the old one's data. mGridView must already
        // exist, so this only works after onCreateView.
        mFunctionAdapter = new FunctionAdapter(getActivity());
        mFunctionAdapter.setDatas(functions);
        mGridView.setAdapter(mFunctionAdapter);
    }

    private Consts.Function[] getDefaultFunctions() {
        // An empty array, so the grid shows only the add cell.
        return new Consts.Function[]{};
    }

    private Consts.Function[] getFunctions() {
        String permissions = AppUtils.getSharedPreferencesManager().getPermissions();
        Consts.Function[] functions = null;
        // A null or blank string falls back to the default, empty list of functions.
        if (permissions == null || permissions.trim().length() == 0) {
            functions = getDefaultFunctions();
        } else {
            // Splitting into a set collapses duplicates, and entries are not trimmed. Tile order
            // comes from the fixed if chain, not from the string:
            // "staffonecard,studentlostandfound" yields studentlostandfound, then staffonecard.
            String[] permissionArray = permissions.split(",");
            Set<String> permissionSet = new HashSet<String>();
            for (String permission : permissionArray) {
                permissionSet.add(permission);
            }

            List<Consts.Function> functionList = new ArrayList<Consts.Function>();
            if (permissionSet.contains("studentlostandfound")) {
                functionList.add(Consts.FUNCTION_LIFE.get("studentlostandfound"));
            }
            if (permissionSet.contains("studentonecard")) {
                functionList.add(Consts.FUNCTION_LIFE.get("studentonecard"));
            }
            if (permissionSet.contains("stafflostandfound")) {
                functionList.add(Consts.FUNCTION_LIFE.get("stafflostandfound"));
            }
            if (permissionSet.contains("staffonecard")) {
                functionList.add(Consts.FUNCTION_LIFE.get("staffonecard"));
            }

            functions = functionList.toArray(new Consts.Function[functionList.size()]);
        }
        return functions;
    }

    public void updateBannerSources() {
        // Before the view exists this does nothing. Calling setAdapter again makes the pager
        // redraw with the new banner list.
        if (mHeadViewAdapter != null && mHeadViewPager != null) {
            mHeadViewAdapter.setBannerSources(((MainActivity) getActivity()).getBannerSources());
            mHeadViewPager.setAdapter(mHeadViewAdapter);
        }
    }
}
