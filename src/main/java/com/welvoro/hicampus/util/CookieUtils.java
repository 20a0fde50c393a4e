/*
 * Keeps one session cookie and one token in process-wide static fields. It copies the cookie into
 * the WebView cookie store for Consts.WEB_URL and joins the cookie and token into one Cookie
 * header value for direct requests.
 */
package com.welvoro.hicampus.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtils {

    public static void setCookie(String cookie){
        mCookie = cookie;
    }

    public static String getCookie(){
        return mCookie;
    }

    public static void syncCookie(Context cxt){
        if(mCookie!=null){
            try{
                // CookieSyncManager.getInstance only works after createInstance, so this order is
                // required.
                CookieSyncManager.createInstance(cxt);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(Consts.WEB_URL, mCookie);
                CookieSyncManager.getInstance().sync();
            }catch (Exception e){
            }
        }
    }

    public static void setToken(String token){
        mToken = token;
    }

    public static String getToken(){
        return mToken;
    }

    /**
     * Only the cookie's first name=value pair is kept. Cookie "a=1; Path=/" with token "t=2" gives
     * "a=1;t=2". With neither value set, the result is an empty string.
     */
    public static String getRequestCookie(){
        StringBuilder sb = new StringBuilder();
        if(mCookie!=null){
            int index = mCookie.indexOf(";");
            sb.append(index < 0 ? mCookie : mCookie.substring(0,index));
            sb.append(";");
        }
        if(mToken != null){
            sb.append(mToken);
        }
        return sb.toString();
    }
    private static String mCookie;//配合webview
    private static String mToken;
}
