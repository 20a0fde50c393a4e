/*
 * Drives the app's two WebView screens under Robolectric against the campus server's pages. Each
 * test logs in as a student, builds the activity and waits until its WebView has loaded a URL,
 * then checks that URL. It then plays navigation through the shadow WebView's clients, because
 * Robolectric records loads without rendering them. The assertions read what the activity made of
 * those callbacks: the title text, the personal button's visibility and the intent of the next
 * started activity.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welvoro.hicampus.activity.AttendanceWebViewActivity;
import com.welvoro.hicampus.activity.InteractiveWebViewActivity;
import com.welvoro.hicampus.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class WebPagesTest extends AppTest {

    /**
     * Base for every expected URL; loads are compared by exact string equality, so the trailing
     * slash matters.
     */
    private static final String PAGES = "http://203.0.113.10/hicampus/";

    @Test
    public void attendanceLoadsItsPageAndItsPersonalButtonOpensMyAttendance() throws Exception {
        AttendanceWebViewActivity attendance = openAttendance();
        View personal = attendance.findViewById(R.id.personal_btn);

        // The server leads content type 50 to the attendance calendar.
        navigate(attendance, PAGES + "attendance/attendanceCalendar.html", "考勤日历");
        assertEquals("考勤日历", text(attendance, R.id.title_text));
        assertEquals(View.VISIBLE, personal.getVisibility());
        personal.performClick();
        // The contentType extra tells the interactive screen which page to load: 51 here, against
        // 50 for the calendar.
        InteractiveWebViewActivity mine = follow(attendance, InteractiveWebViewActivity.class);
        assertEquals(51, mine.getIntent().getIntExtra("contentType", -1));
    }

    @Test
    public void leavePageOpensMyLeaveAndOtherPagesHideTheButton() throws Exception {
        AttendanceWebViewActivity attendance = openAttendance();
        View personal = attendance.findViewById(R.id.personal_btn);

        navigate(attendance, PAGES + "attendance/leaveApply.html", "请假申请");
        assertEquals(View.VISIBLE, personal.getVisibility());
        personal.performClick();
        // getNextStartedActivity removes the intent it returns, so each start can be read only
        // once.
        Intent next = shadowOf(attendance).getNextStartedActivity();
        assertEquals(InteractiveWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(53, next.getIntExtra("contentType", -1));

        // The same button object must now be GONE, so visibility has to follow each navigation
        // rather than be set once.
        navigate(attendance, PAGES + "attendance/leaveDetail.html", "请假详情");
        assertEquals(View.GONE, personal.getVisibility());
    }

    @Test
    public void attendancePageLeadingToLoginOpensLogin() throws Exception {
        AttendanceWebViewActivity attendance = openAttendance();
        WebView web = webView(attendance);
        // True means the client took over the login URL instead of letting the WebView load it,
        // which is expected to start LoginActivity and finish this screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGES + "login"));
        follow(attendance, LoginActivity.class);
        assertTrue(attendance.isFinishing());
    }

    @Test
    public void interactivePageLoadsItsContentTypeAndTakesThePagesTitle() throws Exception {
        startAppAs("2014010101", "123456", "student");
        // createIntent carries content type 15, so the loaded URL must end in type=15.
        InteractiveWebViewActivity page = Robolectric.buildActivity(InteractiveWebViewActivity.class,
                InteractiveWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), 15)).setup().get();
        WebView web = webView(page);
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(PAGES + "content/page?type=15", shadowOf(web).getLastLoadedUrl());
        // The screen is expected to have asked content/geturl before loading its page.
        assertFalse(requestsTo("content/geturl").isEmpty());

        // The title comes from the page rather than the intent, so delivering it must replace the
        // title bar text.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "关于Hi,Campus");
        assertEquals("关于Hi,Campus", text(page, R.id.title_text));
    }

    // ---- helpers ----

    /** AttendanceWebViewActivity, which nothing in the app starts, reached by intent while logged in; waits for its page. */
    private static AttendanceWebViewActivity openAttendance() throws InterruptedException {
        startAppAs("2014010101", "123456", "student");
        // Built without an intent, yet it must load the type 50 page.
        AttendanceWebViewActivity attendance = Robolectric.buildActivity(AttendanceWebViewActivity.class).setup().get();
        WebView web = webView(attendance);
        waitFor("the attendance page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(PAGES + "content/page?type=50", shadowOf(web).getLastLoadedUrl());
        return attendance;
    }

    /** Plays the WebView going to a page: the client's callbacks, the engine's new entry and the page's title. */
    private static void navigate(Activity activity, String url, String title) {
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // When the client overrides the URL, the WebView stays where it was, so neither a history
        // entry nor onPageFinished is played; the title callback fires in both cases.
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            // Pushed first, so that inside onPageFinished the shadow's history already holds the
            // new page.
            shadow.pushEntryToHistory(url);
            shadow.getWebViewClient().onPageFinished(web, url);
        }
        shadow.getWebChromeClient().onReceivedTitle(web, title);
    }

    private static WebView webView(Activity activity) {
        // Both activities are looked up through the same bridge_webview id.
        return (WebView) activity.findViewById(R.id.bridge_webview);
    }
}
