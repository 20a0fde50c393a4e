// Stand-in for Baidu push (com.baidu.android.pushservice): the constants of this stand-in's
// broadcasts. A push message reaches the app as
//   new Intent(ACTION_MESSAGE).putExtra(EXTRA_PUSH_MESSAGE_STRING, message)
//       .putExtra(EXTRA_CUSTOM_CONTENT, customContent)   // optional
// sent with context.sendBroadcast; the bind result of PushManager.startWork as ACTION_RECEIVE.
package com.baidu.android.pushservice;

public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static final String EXTRA_PUSH_MESSAGE_STRING = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
}
