/*
 * Wraps the app's default SharedPreferences to store the login state, first-start flag, user
 * identity, password, permissions, cookie, profile image URL and a web URL. Each save writes
 * through its own synchronous commit and, for most keys, logs an error when the commit reports
 * failure. Getters fall back to fixed defaults when a key is absent. logout clears the login flag
 * and permissions and, unless told to keep them, the stored user identity fields.
 */
package com.welvoro.hicampus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPreferencesManager {

    private static final String TAG = "SharedPreferencesManager";

    private SharedPreferences mSharePre;

    private static final String KEY_IS_LOGINED = "is_logined";
    private static final String KEY_IS_FIRST_START = "key_is_first_start";
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_USER_TYPE = "key_user_type";
    private static final String KEY_USER_NAME = "key_user_name";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_COOKIE = "key_cookie";
    private static final String KEY_PERMISSIONS = "key_permissions";
    private static final String KEY_PROFILE_IMAGE = "key_profile_image";

    /**
     * Uses the app's default preferences file, so every instance built from any Context of the app
     * reads and writes the same values.
     */
    public SharedPreferencesManager(Context ctx) {
        mSharePre = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public boolean hasLogined() {
        return mSharePre.getBoolean(KEY_IS_LOGINED, false);
    }

    public void setLogined(boolean login) {
        // commit writes synchronously and returns false on failure; the result is only logged, so
        // the caller gets no indication.
        boolean r = mSharePre.edit().putBoolean(KEY_IS_LOGINED, login).commit();
        if (!r) {
            Log.e(TAG, "save is logined failed");
        }
    }

    /**
     * Each key goes through its own edit and commit, so a failure midway leaves the earlier keys
     * already changed. The cookie, first-start flag and web URL are not touched here. Passing true
     * keeps the user id, type, name, password and profile image for the next login.
     */
    public void logout(boolean maintainUserInfo) {
        mSharePre.edit().putBoolean(KEY_IS_LOGINED, false).commit();
        mSharePre.edit().remove(KEY_PERMISSIONS).commit();
        if (!maintainUserInfo) {
            mSharePre.edit().remove(KEY_USER_ID).commit();
            mSharePre.edit().remove(KEY_USER_TYPE).commit();
            mSharePre.edit().remove(KEY_USER_NAME).commit();
            mSharePre.edit().remove(KEY_PASSWORD).commit();
            mSharePre.edit().remove(KEY_PROFILE_IMAGE).commit();
        }
    }

    /**
     * Full logout that also removes the stored user identity.
     */
    public void logout() {
        logout(false);
    }

    public boolean isFirstStart() {
        // Defaults to true, so a fresh install reports a first start until setFirstStart(false)
        // has been saved.
        return mSharePre.getBoolean(KEY_IS_FIRST_START, true);
    }

    public void setFirstStart(boolean isFirstStart) {
        boolean result = mSharePre.edit().putBoolean(KEY_IS_FIRST_START, isFirstStart).commit();
        if (!result) {
            Log.e(TAG, "setFirstStart failed");
        }
    }

    public void saveUserId(String userId) {
        boolean result = mSharePre.edit().putString(KEY_USER_ID, userId).commit();
        if (!result) {
            Log.e(TAG, "save user id failed");
        }
    }

    public String getUserId() {
        // Returns an empty string, not null, when no id has been saved; the name, password,
        // permissions, profile image and cookie getters behave the same way.
        return mSharePre.getString(KEY_USER_ID, "");
    }

    public void saveUserType(String userType) {
        boolean r = mSharePre.edit().putString(KEY_USER_TYPE, userType).commit();
        if (!r) {
            Log.e(TAG, "save usertype error");
        }
    }

    public String getUserType() {
        // A missing type falls back to Consts.UserType.STUDENT rather than an empty string.
        return mSharePre.getString(KEY_USER_TYPE, Consts.UserType.STUDENT);
    }

    public void saveUserName(String userName) {
        boolean r = mSharePre.edit().putString(KEY_USER_NAME, userName).commit();
        if (!r) {
            Log.e(TAG, "save userName error");
        }
    }

    public String getUserName() {
        return mSharePre.getString(KEY_USER_NAME, "");
    }

    public void savePassword(String password) {
        boolean r = mSharePre.edit().putString(KEY_PASSWORD, password).commit();
        if (!r) {
            Log.e(TAG, "save password error");
        }
    }

    public String getPassword() {
        return mSharePre.getString(KEY_PASSWORD, "");
    }

    public void savePermissions(String permissions) {
        boolean r = mSharePre.edit().putString(KEY_PERMISSIONS, permissions).commit();
        if (!r) {
            Log.e(TAG, "save permissions error");
        }
    }

    public String getPermissions() {
        return mSharePre.getString(KEY_PERMISSIONS, "");
    }

    public void saveCookie(String cookie) {
        boolean r = mSharePre.edit().putString(KEY_COOKIE, cookie).commit();
        if (!r) {
            Log.e(TAG, "save cookie error");
        }
    }

    public String getProfileImage() {
        return mSharePre.getString(KEY_PROFILE_IMAGE, "");
    }

    public void saveProfileImage(String url) {
        boolean result = mSharePre.edit().putString(KEY_PROFILE_IMAGE, url).commit();
        if (!result) {
            Log.e(TAG, "save cookie error");
        }
    }

    public String getCookie() {
        return mSharePre.getString(KEY_COOKIE, "");
    }

    /**
     * Stored under a literal key separate from the named constants; getWebUrl returns an empty
     * string until this has been called.
     */
    public void saveWebUrl(String url) {
        mSharePre.edit().putString("webUrl", url).commit();
    }

    public String getWebUrl() {
        return mSharePre.getString("webUrl", "");
    }
}
