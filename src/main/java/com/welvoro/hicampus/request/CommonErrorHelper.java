/*
 * Maps server error codes to app-wide reactions: code 9003 marks an overdue session, so the
 * progress dialog is dismissed and the login screen started; other codes return false for the
 * caller.
 */
package com.welvoro.hicampus.request;

import android.content.Context;
import android.content.Intent;

import com.welvoro.hicampus.activity.LoginActivity;
import com.welvoro.hicampus.util.AppUtils;

public class CommonErrorHelper {
	private static final int ERROR_CODE_SESSION_OVERDUE = 9003;

	public static boolean handleErrorIfNeeded(Context context, int errorCode) {
		boolean hasError = false;

		if (ERROR_CODE_SESSION_OVERDUE == errorCode) {
			hasError = true;
			AppUtils.dismissProgressDialog();
			onSessionOverdue(context);
		}

		return hasError;
	}
	
	private static void onSessionOverdue(Context context){
		//会话过期，直接跳转登录页，重新登录即可
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}
}
