/*
 * Application class that initializes AppUtils with itself before the rest of startup, and exposes
 * a banner URL array that starts empty.
 */
package com.welvoro.hicampus.activity;

import android.app.Application;

import com.welvoro.hicampus.util.AppUtils;

public class HMApplication extends Application {
    private String[] mBannerUrls = new String[0];

    @Override
    public void onCreate() {
        AppUtils.init(this);

        super.onCreate();
    }

    public String[] getBannerUrl() {
        return mBannerUrls;
    }
}
