package com.welvoro.hicampus.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。
 * onBind处理绑定结果并上传设备信息； onMessage接收透传消息并弹出通知；
 * 其余回调不做处理。
 */
public class HiPushMessageReceiver extends PushMessageReceiver {
	public static final String TAG = HiPushMessageReceiver.class
			.getSimpleName();
	private DatabaseManager mDbManager;

	/**
	 * 绑定请求的结果回调。绑定成功时保存绑定信息并上传设备信息到服务器。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Only errorCode 0 counts as a bound device. Any other code leaves the ids from an earlier
		// bind in AppUtils unchanged and uploads nothing.
		if (errorCode == 0) {
			// The ids go into static fields so code running after this callback can read them.
			AppUtils.mBdAppId = appid;
			AppUtils.mBdUserId = userId;
			AppUtils.mBdChannelId = channelId;
			AppUtils.mBdRequestId = requestId;

			// 上传设备信息到服务器
			String deviceUrl = "http://203.0.113.10/hicampus/rest/device/add";

			// The values are read back from the fields just set, so the upload always matches this
			// bind.
			Map<String, String> params = new HashMap<String, String>();
			params.put("appId", AppUtils.mBdAppId);
			params.put("userId", AppUtils.mBdUserId);
			params.put("channelId", AppUtils.mBdChannelId);
			params.put("requestId", AppUtils.mBdRequestId);
			params.put("appVersion", AppUtils.getVersionName(context));
			params.put("deviceModel", Build.MODEL);
			params.put("deviceVendor", Build.BRAND);
			params.put("imei", AppUtils.getDeviceId(context));
			params.put("osVersion", Build.VERSION.RELEASE);
			params.put("deviceType", "2");

			// POST is given explicitly. CustomJsonRequest turns the map into a JSON body. The
			// reply is ignored and a failure is only logged. useCommonErrorHandling is not called,
			// so no errcode check runs for this request.
			CustomJsonRequest deviceRequest = new CustomJsonRequest(Request.Method.POST,
					deviceUrl, params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("HiCampus",
									"uploadDeviceInfoFailed " + error.getMessage());
						}
					});

			// The upload is queued and runs later, so onBind returns before it finishes.
			AppUtils.getRequestQueue().add(deviceRequest);
		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
		// Each message opens its own DatabaseManager.
		mDbManager = new DatabaseManager(context);
		// 实例化Intent
		Intent updateIntent = new Intent("com.welvoro.hicampus.UPDATE");
		// 添加消息内容
		updateIntent.putExtra("PUSH_MESSAGE", message);
		// 发送广播
		context.sendBroadcast(updateIntent);
		// This text is shown when the message is not JSON or lacks "type", "group" or "content".
		String noticeContent = "您收到一条新通知";
		// The broadcast above has already gone out with the raw message, even when the parsing
		// below fails.
		try{
			JSONObject messageObject = new JSONObject(message);
			String type = messageObject.getString("type");
			NoticeInfo noticeInfo = new NoticeInfo();
			noticeInfo.setType(type);
			// A news or campusnotice message without "group" throws here, so nothing is saved.
			// Types other than the three named are saved with no group set.
			if ("news".equals(type) || "campusnotice".equals(type)){
				noticeInfo.setGroup(messageObject.getString("group"));
			}else if ("systemnotice".equals(type)){
				noticeInfo.setGroup("");
			}
			mDbManager.save(noticeInfo);
			// 关闭数据库
			mDbManager.closeDB();
			// "content" is read after the save, so a message without it is still stored but shows
			// the default text.
			noticeContent = messageObject.getString("content");
		}catch(JSONException je){
			
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 点击通知后启动的Activity
		Intent intent = new Intent(context,StartActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(noticeContent)
				.setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(noticeContent).setContentIntent(pendingIntent).build();
		// Assigning flags replaces any flags the builder set. Auto-cancel removes the notification
		// when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		// The fixed id R.string.app_name makes each new message replace the previous notification
		// instead of adding another one.
		notificationManager.notify(R.string.app_name,notification);
	}

	/**
	 * 接收通知到达的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param successTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param successTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * 解绑定的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

}
