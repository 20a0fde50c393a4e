/*
 * Drives the push receiver end to end. startApp brings up MainActivity, then push broadcasts the
 * message action with a JSON payload and drains the main looper, so the receiver and any view
 * updates have run before the assertions. The campusnotice test checks all three effects of one
 * message: the home badge, the stored marker and a posted notification that opens StartActivity.
 * The systemnotice test checks the dot in the slide menu.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.android.pushservice.PushConstants;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    @Test
    public void campusNoticeMessageStoresItsMarkerShowsTheBadgeAndNotifies() throws Exception {
        MainActivity main = startApp();
        View badge = main.findViewById(R.id.notice_new);
        // The badge is confirmed hidden before the push, so a VISIBLE value afterwards can only
        // come from the message.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        push("{\"type\":\"campusnotice\",\"group\":\"1\",\"content\":\"教务处发布了新通知\"}");

        assertEquals(View.VISIBLE, badge.getVisibility());
        // A second manager reads the same store the receiver wrote, and it is closed straight
        // after the query.
        DatabaseManager db = new DatabaseManager(main);
        List<NoticeInfo> markers = db.query("campusnotice");
        db.closeDB();
        assertEquals(1, markers.size());
        assertEquals("1", markers.get(0).getGroup());

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification text is the payload's content field, unchanged.
        assertEquals("教务处发布了新通知", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent, which shows that a tap on the notification
        // goes through StartActivity and not straight to MainActivity.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void systemNoticeMessageShowsTheSlideMenuDot() throws Exception {
        MainActivity main = startApp();
        // right_button is clicked before the dot is looked up, and the dot is checked as INVISIBLE
        // before the push, so any change comes from the message.
        main.findViewById(R.id.right_button).performClick();
        View dot = main.findViewById(R.id.system_notice_dot);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // This payload has no group field; a type and content are enough to raise the dot.
        push("{\"type\":\"systemnotice\",\"content\":\"系统将于今晚维护\"}");

        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    /** Hands a message to the app as the push stand-in does. */
    private static void push(String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PushConstants.ACTION_MESSAGE).putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, message));
        // sendBroadcast only queues delivery, so idling the main looper runs the receiver before
        // push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
