/*
 * Static holder for app-wide services: the preferences manager, two Volley request queues, an
 * image loader with a memory cache, one shared progress dialog, and small helpers for dates, the
 * version name and the device id. init must run once before any getter, since each getter returns
 * a field that stays null until init fills it. Both queues share one HTTP stack, which can rewrite
 * the built-in server address to one saved in preferences.
 */
package com.welvoro.hicampus.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;
import com.welvoro.hicampus.R;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class AppUtils {

    //百度推送绑定成功后得到的信息
    public static String mBdAppId;
    public static String mBdUserId;
    public static String mBdChannelId;
    public static String mBdRequestId;

    private static RequestQueue mRequestQueue;
    private static RequestQueue mMultiPartRequestQueue;
    private static ImageLoader mImageLoader;
    private static SharedPreferencesManager mSharedPreferencesManager;
    private static Dialog mProgressDialog;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is used so the long-lived objects built here don't hold on to
        // the activity that called init.
        mSharedPreferencesManager = new SharedPreferencesManager(appContext);

        //测试页保存的服务器地址替换代码中固定的服务器地址
        final String webUrl = mSharedPreferencesManager.getWebUrl();
        // With an empty saved address the default stack is used; otherwise every request URL that
        // starts with the hard-coded server prefix in the pattern has that prefix swapped for the
        // saved address, and other URLs pass unchanged.
        HurlStack stack = webUrl.length() == 0 ? new HurlStack() : new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // quoteReplacement makes any dollar sign or backslash in the saved address literal
                // instead of a group reference; only a match at the very start of the URL is
                // replaced.
                return originalUrl.replaceFirst("^http://203\\.0\\.113\\.\\d+/hicampus/", Matcher.quoteReplacement(webUrl));
            }
        });
        // The main queue comes from Volley's factory, which sets up a disk cache and starts the
        // queue.
        mRequestQueue = Volley.newRequestQueue(appContext, stack);
        // The multipart queue has no cache and must be started here by hand.
        mMultiPartRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        mMultiPartRequestQueue.start();

        // The limit is 4 MB counted in bytes through sizeOf; for example, a 100 by 100 ARGB_8888
        // bitmap has 400-byte rows and counts 40,000 bytes. Least recently used bitmaps are
        // evicted once the limit is passed.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        // The image loader runs on the main queue and reads and writes the in-memory cache above
        // under the key the loader hands in.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static RequestQueue getMultiPartRequestQueue() {
        return mMultiPartRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static SharedPreferencesManager getSharedPreferencesManager() {
        return mSharedPreferencesManager;
    }

    public static void showProgressDialog(Context context, boolean cancelable) {
        // Only one progress dialog exists at a time: showing a new one first dismisses any earlier
        // one.
        dismissProgressDialog();
        mProgressDialog = new Dialog(context, R.style.ProgressDialogStyle);
        mProgressDialog.setContentView(R.layout.progress_popup);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The field is cleared even if the dialog was already hidden, so further calls do
            // nothing.
            mProgressDialog = null;
        }
    }

    public static SimpleDateFormat getSimpleDateFormat() {
        // Returns a new formatter on each call, so callers never share one SimpleDateFormat, which
        // is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned if the package lookup fails.
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone state permission the call throws SecurityException, and an empty
            // string is returned instead.
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }
}
