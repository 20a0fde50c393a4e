// Stand-in for Baidu push (com.baidu.android.pushservice): starting push work. With no push server
// the bind always succeeds: the ids are made up once per install, kept in the app's preferences
// file "push_stand_in", and sent to the app's PushMessageReceiver as an ACTION_RECEIVE broadcast.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
		if (!preferences.contains(PushConstants.EXTRA_USER_ID)) {
			Random random = new Random();
			preferences.edit()
					.putString(PushConstants.EXTRA_USER_ID, String.valueOf(random.nextLong() & Long.MAX_VALUE))
					.putString(PushConstants.EXTRA_CHANNEL_ID, String.valueOf(random.nextLong() & Long.MAX_VALUE))
					.putString(PushConstants.EXTRA_REQUEST_ID, String.valueOf(random.nextInt() & Integer.MAX_VALUE))
					.commit();
		}
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_APP_ID, String.valueOf(apiKey.hashCode() & Integer.MAX_VALUE));
		intent.putExtra(PushConstants.EXTRA_USER_ID, preferences.getString(PushConstants.EXTRA_USER_ID, null));
		intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, preferences.getString(PushConstants.EXTRA_CHANNEL_ID, null));
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, preferences.getString(PushConstants.EXTRA_REQUEST_ID, null));
		context.sendBroadcast(intent);
	}
}
