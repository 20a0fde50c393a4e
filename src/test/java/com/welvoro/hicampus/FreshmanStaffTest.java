/*
 * Covers the teacher side of 数字迎新: teacher 10001 logs in, opens the duties screen and then a
 * duty's detail screen. There a ticket number, typed in or returned by the barcode scanner's
 * CaptureActivity, is checked with registerStatus/get before the duty's page loads in a
 * BridgeWebView. The tests speak the JS bridge's JSON messages by hand: handleMessageFromPage
 * feeds in what the page's script would send, getMessagesToPage reads what the app sent back, and
 * confirmAsThePage makes the page's own POST. An unknown ticket leaves the page unloaded, and
 * confirmation is then refused.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.zxing.client.android.CaptureActivity;
import com.welvoro.hicampus.activity.FreshmanTeacherRegisterActivity;
import com.welvoro.hicampus.activity.FreshmanTeacherRegisterDetailActivity;
import com.welvoro.hicampus.activity.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FreshmanStaffTest extends AppTest {

    @Test
    public void dutiesAreTheOnesThePermissionsGive() throws Exception {
        FreshmanTeacherRegisterActivity duties = openDuties();
        // All four duty buttons must be visible for the permissions the server data gives teacher
        // 10001.
        int[] buttons = {R.id.payment_btn, R.id.submit_item_btn, R.id.spare_btn, R.id.dormitory_btn};
        for (int id : buttons) {
            assertEquals(View.VISIBLE, duties.findViewById(id).getVisibility());
        }
        assertEquals("1 缴费确认", text(duties, R.id.payment_text));
        assertEquals("4 入住确认", text(duties, R.id.dormitory_text));
    }

    @Test
    public void typedTicketIsCheckedAndConfirmedThroughTheDutysPage() throws Exception {
        FreshmanTeacherRegisterActivity duties = openDuties();
        FreshmanTeacherRegisterDetailActivity detail = openDuty(duties, R.id.submit_item_btn);
        assertEquals("提交材料", text(detail, R.id.title_text));
        type(detail, R.id.input_edit, "2016100001");
        // Confirming the typed ticket first checks it with the server, and only an accepted ticket
        // loads the duty's page.
        detail.findViewById(R.id.input_confirm_btn).performClick();
        BridgeWebView page = (BridgeWebView) detail.findViewById(R.id.bridge_webview);
        waitFor("the duty's page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("2016100001", lastRequestTo("rest/biz/freshmen/registerStatus/get").query.get("admissionTicketId"));
        // The page depends on the duty: submit_item_btn loads submitItem.html here, and
        // dormitory_btn loads checkIn.html in the scan test.
        assertEquals("http://203.0.113.36/hicampus/app/submitItem.html", shadowOf(page).getLastLoadedUrl());

        // A getData call with callbackId page_cb_1 must be answered with responseId page_cb_1 and
        // the ticket as responseData.
        page.handleMessageFromPage("{\"handlerName\":\"getData\",\"data\":\"\",\"callbackId\":\"page_cb_1\"}");
        JSONObject ticket = new JSONObject(last(page.getMessagesToPage()));
        assertEquals("page_cb_1", ticket.getString("responseId"));
        assertEquals("2016100001", ticket.getString("responseData"));

        detail.findViewById(R.id.confirm_btn).performClick();
        // The positive button of the confirm dialog makes the app call putData on the page; the
        // test then plays the page, posting app/confirm itself and answering the callback with the
        // server's reply.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        JSONObject putData = new JSONObject(last(page.getMessagesToPage()));
        assertEquals("putData", putData.getString("handlerName"));
        String answer = confirmAsThePage(shadowOf(page).getLastLoadedUrl(), "2016100001", "submitItems");
        page.handleMessageFromPage(new JSONObject().put("responseId", putData.getString("callbackId"))
                .put("responseData", answer).toString());
        // The app shows the server's success only after the page's callback returns it.
        assertEquals("提交成功", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(FreshmanTeacherRegisterActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP sends the teacher back to the existing duties screen instead of stacking a new
        // one on it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void scannedTicketIsChecked() throws Exception {
        FreshmanTeacherRegisterDetailActivity detail = openDuty(openDuties(), R.id.dormitory_btn);
        detail.findViewById(R.id.input_camera_btn).performClick();
        Intent scan = shadowOf(detail).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's result extra "result" is put into the input field, and the check starts
        // with no tap on the confirm button.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "2016100001"));
        assertEquals("2016100001", text(detail, R.id.input_edit));
        BridgeWebView page = (BridgeWebView) detail.findViewById(R.id.bridge_webview);
        waitFor("the duty's page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("2016100001", lastRequestTo("rest/biz/freshmen/registerStatus/get").query.get("admissionTicketId"));
        assertEquals("http://203.0.113.36/hicampus/app/checkIn.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void unknownTicketShowsTheServersMessage() throws Exception {
        FreshmanTeacherRegisterDetailActivity detail = openDuty(openDuties(), R.id.spare_btn);
        type(detail, R.id.input_edit, "2016999999");
        detail.findViewById(R.id.input_confirm_btn).performClick();
        // The toast shows the server's own message for a ticket missing from its data.
        waitFor("the server's answer", () -> "考生号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf((BridgeWebView) detail.findViewById(R.id.bridge_webview)).getLastLoadedUrl());
        // The field still holds text, but since no ticket was accepted the confirm button refuses
        // with the prompt to enter information first.
        detail.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入信息后再进行确认提交！", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Logs teacher 10001 in and taps 数字迎新 on the 学习 tab. */
    private static FreshmanTeacherRegisterActivity openDuties() throws InterruptedException {
        MainActivity main = startAppAs("10001", "123456", "teacher");
        // The 数字迎新 cell opens the duties screen for a logged-in teacher.
        studyCell(main, "数字迎新").findViewById(R.id.above_icon).performClick();
        return follow(main, FreshmanTeacherRegisterActivity.class);
    }

    private static FreshmanTeacherRegisterDetailActivity openDuty(FreshmanTeacherRegisterActivity duties, int button) {
        duties.findViewById(button).performClick();
        return follow(duties, FreshmanTeacherRegisterDetailActivity.class);
    }

    /** What the duty page's script does on putData: posts app/confirm with the cookie the app gave its WebView. */
    private static String confirmAsThePage(String pageUrl, String ticket, String type) throws Exception {
        // Resolving the absolute path against the page's URL keeps the page's host and port.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), "/hicampus/app/confirm").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        // The cookie the app set on its WebView for that page carries the app's session into this
        // request.
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(pageUrl));
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("admissionTicketId", ticket).put("type", type).toString().getBytes(UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            // The whole answer body is passed back to the bridge unchanged as the page's
            // responseData.
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static String last(List<String> messages) {
        // Throws if the app has sent no message to the page.
        return messages.get(messages.size() - 1);
    }
}
