/*
 * Tests the notice, news and system-notice screens reached from the home screen: type menus, paged
 * lists with a loading footer, detail pages and the new-item markers. Markers are rows that
 * DatabaseManager stores per notice type and group; tests save them before the app starts and read
 * them back afterwards to see which were cleared. Lists page in 20s, each next request starting at
 * the number already shown, and several tests check that a stale or repeated answer does not
 * change the list. layout() advances the main looper by 50 ms so rows exist before they are read.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.NewsActivity;
import com.welvoro.hicampus.activity.NewsDetailActivity;
import com.welvoro.hicampus.activity.NoticeActivity;
import com.welvoro.hicampus.activity.NoticeDetailActivity;
import com.welvoro.hicampus.activity.SystemNoticeActivity;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NoticeNewsTest extends AppTest {

    @Test
    public void noticeMenuShowsMarkersAndAChosenTypeOpensItsNotice() throws Exception {
        // A marker for group "2" makes only the second menu row, 学生工作, show its notice_new badge.
        saveMarker("campusnotice", "2");
        NoticeActivity notices = openNotices();

        ListView menu = openMenu(notices);
        assertEquals(3, menu.getChildCount());
        assertEquals("教务通知", text(menu.getChildAt(0), R.id.title));
        assertEquals("学生工作", text(menu.getChildAt(1), R.id.title));
        assertEquals("后勤服务", text(menu.getChildAt(2), R.id.title));
        assertEquals(View.INVISIBLE, menu.getChildAt(0).findViewById(R.id.notice_new).getVisibility());
        assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.notice_new).getVisibility());
        assertEquals(View.INVISIBLE, menu.getChildAt(2).findViewById(R.id.notice_new).getVisibility());

        // Choosing that row requests messgeslist with typeid "2" and the user's id and type, and
        // three notices come back.
        menu.getChildAt(1).performClick();
        ListView list = (ListView) notices.findViewById(R.id.notice_list);
        waitFor("type 2's notices", () -> shown(list) == 3);
        CampusServer.Request asked = lastRequestTo("messgeslist");
        assertEquals("2", asked.query.get("typeid"));
        assertEquals("2014010101", asked.query.get("userId"));
        assertEquals("student", asked.query.get("userType"));

        layout();
        View first = rowShown(list, 0);
        assertEquals("国家奖学金评选通知", text(first, R.id.title));
        first.performClick();
        NoticeDetailActivity detail = follow(notices, NoticeDetailActivity.class);
        assertEquals("国家奖学金评选通知", text(detail, R.id.msgtitle));
        // The detail shows the same date as the row, in yyyy-MM-dd form.
        assertEquals(text(first, R.id.date), text(detail, R.id.msgdate));
        assertTrue(text(detail, R.id.msgdate).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("本年度国家奖学金评选工作现已开始，请符合条件的同学于本周五前向辅导员提交申请材料。", text(detail, R.id.msgcontent));
    }

    /**
     * The first type's first page holds 20 notices; a real drag to the footer requests 20 more
     * starting at 20, and the 5 returned make 25, so position 20 is the first row of the second
     * page.
     */
    @Test
    public void footerLoadsTheNextPageFromTheNumberShown() throws Exception {
        NoticeActivity notices = openNotices();
        ListView list = (ListView) notices.findViewById(R.id.notice_list);
        assertEquals(20, shown(list));

        scrollToEnd(list);
        waitFor("the second page", () -> shown(list) == 25);
        List<CampusServer.Request> pages = requestsTo("messgeslist");
        assertEquals(2, pages.size());
        assertEquals("1", pages.get(1).query.get("typeid"));
        assertEquals("20", pages.get(1).query.get("start"));
        assertEquals("20", pages.get(1).query.get("row"));
        layout();
        assertEquals("关于第二课堂学分的通知", text(rowShown(list, 20), R.id.title));
    }

    /**
     * Reaching the footer twice with no answer between must add the second page only once: 20 + 5
     * = 25, and for the system list 20 + 3 = 23; settle() lets any late answer arrive before each
     * count is checked again.
     */
    @Test
    public void footerReachedTwiceAddsTheNextPageOnce() throws Exception {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        main.findViewById(R.id.notice_button).performClick();
        NoticeActivity notices = follow(main, NoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.notice_list);
        waitFor("the first type's notices", () -> shown(list) == 20);
        layout();
        restOnFooter(list, 2);
        waitFor("the second page", () -> shown(list) == 25);
        settle();
        assertEquals(25, shown(list));

        main.findViewById(R.id.right_button).performClick();
        main.findViewById(R.id.more_notice).performClick();
        SystemNoticeActivity system = follow(main, SystemNoticeActivity.class);
        ListView systemList = (ListView) system.findViewById(R.id.notice_list);
        waitFor("the system notices", () -> shown(systemList) == 20);
        layout();
        restOnFooter(systemList, 2);
        waitFor("the last system notices", () -> shown(systemList) == 23);
        settle();
        assertEquals(23, shown(systemList));
    }

    @Test
    public void noNoticeTypesSaySo() throws Exception {
        // A freshmen user has no notice types, so the screen shows 没有通知 and never requests a
        // notice list.
        MainActivity main = startAppAs("2016100003", "123456", "freshmen");
        main.findViewById(R.id.notice_button).performClick();
        NoticeActivity notices = follow(main, NoticeActivity.class);
        TextView error = (TextView) notices.findViewById(R.id.error);
        waitFor("the notice types", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("没有通知", error.getText().toString());
        assertEquals(List.of(), requestsTo("messgeslist"));
    }

    /**
     * Markers for types 1 and 3 are saved; type 1's list is shown on opening, so only type 3's
     * marker is left when the menu appears.
     */
    @Test
    public void markerIsClearedOnceItsTypeIsRead() throws Exception {
        saveMarker("campusnotice", "1");
        saveMarker("campusnotice", "3");
        NoticeActivity notices = openNotices();

        // the first type is shown at once: its marker goes as soon as the menu is drawn
        ListView menu = openMenu(notices);
        assertEquals(List.of("3"), markers("campusnotice"));
        assertEquals(View.VISIBLE, menu.getChildAt(2).findViewById(R.id.notice_new).getVisibility());

        // Choosing type 3 hides its badge at once and removes its stored marker, before its two
        // notices load.
        menu.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, menu.getChildAt(2).findViewById(R.id.notice_new).getVisibility());
        assertEquals(List.of(), markers("campusnotice"));
        ListView list = (ListView) notices.findViewById(R.id.notice_list);
        waitFor("type 3's notices", () -> shown(list) == 2);
    }

    /**
     * The news list starts at newstypecode "1" with start "0" and count "20"; the article page
     * fetches its body by newid "101" and repeats the row's title and time.
     */
    @Test
    public void newsButtonListsNewsAndOpensAnArticle() throws Exception {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        main.findViewById(R.id.news_button).performClick();
        NewsActivity news = follow(main, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.notice_list);
        waitFor("the news list", () -> shown(list) > 0);
        CampusServer.Request asked = lastRequestTo("news/list");
        assertEquals("1", asked.query.get("newstypecode"));
        assertEquals("0", asked.query.get("start"));
        assertEquals("20", asked.query.get("count"));

        layout();
        View first = rowShown(list, 0);
        assertEquals("我院举行毕业典礼", text(first, R.id.title));
        first.performClick();
        NewsDetailActivity detail = follow(news, NewsDetailActivity.class);
        waitFor("the article", () -> !text(detail, R.id.title).isEmpty());
        assertEquals("101", lastRequestTo("news/detail").query.get("newid"));
        assertEquals("我院举行毕业典礼", text(detail, R.id.title));
        assertEquals(text(first, R.id.time), text(detail, R.id.time));
        assertTrue(text(detail, R.id.content).startsWith("近日，我院举行毕业典礼"));
    }

    /**
     * The second page of 学院新闻 is requested, but 媒体聚焦 is chosen before it is answered; three
     * news/list requests mean both answers are due, and the list must show only type 2's two rows.
     */
    @Test
    public void newsShowOnlyTheAnswerToTheLastRequest() throws Exception {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        main.findViewById(R.id.news_button).performClick();
        NewsActivity news = follow(main, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.notice_list);
        waitFor("the news list", () -> shown(list) == 20);
        layout();

        // the next page of 学院新闻 is still on its way when 媒体聚焦 is chosen
        restOnFooter(list, 1);
        ListView menu = openMenu(news);
        menu.getChildAt(1).findViewById(R.id.notice_item).performClick();
        waitFor("媒体聚焦", () -> requestsTo("news/list").size() == 3);
        settle();
        assertEquals(2, shown(list));
        assertEquals("2", lastRequestTo("news/list").query.get("newstypecode"));

        // Back on 学院新闻, two rests on the footer still give 20 + 5 = 25 rows.
        openMenu(news).getChildAt(0).findViewById(R.id.notice_item).performClick();
        waitFor("学院新闻", () -> shown(list) == 20);
        layout();
        restOnFooter(list, 2);
        waitFor("its second page", () -> shown(list) == 25);
        settle();
        assertEquals(25, shown(list));
    }

    /**
     * A stored systemnotice marker shows the dot; tapping more_notice hides it and deletes the
     * marker before the list opens.
     */
    @Test
    public void systemNoticeItemClearsTheDotAndOpensSystemNotices() throws Exception {
        saveMarker("systemnotice", "");
        MainActivity main = startAppAs("2014010101", "123456", "student");
        main.findViewById(R.id.right_button).performClick();
        View dot = main.findViewById(R.id.system_notice_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());

        main.findViewById(R.id.more_notice).performClick();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals(List.of(), markers("systemnotice"));
        SystemNoticeActivity system = follow(main, SystemNoticeActivity.class);
        ListView list = (ListView) system.findViewById(R.id.notice_list);
        waitFor("the system notices", () -> shown(list) == 20);
        assertEquals("0", lastRequestTo("messges").query.get("start"));
        assertEquals("20", lastRequestTo("messges").query.get("row"));

        layout();
        rowShown(list, 0).performClick();
        // peekNextStartedActivity reads the intent without taking it, so follow() can still open
        // it; the extra marks the detail as a system notice.
        assertTrue(shadowOf(system).peekNextStartedActivity().getBooleanExtra("isSystemNotice", false));
        NoticeDetailActivity detail = follow(system, NoticeDetailActivity.class);
        assertEquals("Hi,Campus 1.0.0 版本发布", text(detail, R.id.msgtitle));
        assertEquals(text(rowShown(list, 0), R.id.date), text(detail, R.id.msgdate));
        assertEquals("Hi,Campus 1.0.0 版本发布：请及时关注 Hi,Campus 的最新动态，感谢您的使用。", text(detail, R.id.msgcontent));
    }

    /**
     * Waits for any rows and lays them out, leaving the first type's list on screen.
     */
    private static NoticeActivity openNotices() throws InterruptedException {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        main.findViewById(R.id.notice_button).performClick();
        NoticeActivity notices = follow(main, NoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.notice_list);
        waitFor("the first type's notices", () -> shown(list) > 0);
        layout();
        return notices;
    }

    /** Opens the notice or news types' slide menu with its title-bar button. */
    private static ListView openMenu(Activity screen) {
        screen.findViewById(R.id.menu).performClick();
        layout();
        return (ListView) screen.findViewById(R.id.menu_list);
    }

    /** Drags the list upwards, slowly, until its last row (the footer) shows as the finger lifts. */
    private static void scrollToEnd(ListView list) {
        // Makes at most 20 drags; each goes from 10 px above the bottom to 10 px from the top in
        // 10 moves 50 ms apart, then lifts 500 ms after the last move. For an 800 px list, move 3
        // is at 790 + (10 − 790) × 3 / 10 = 556.
        for (int i = 0; i < 20; i++) {
            long t = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f, from = list.getHeight() - 10, to = 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
            // getCount() includes the footer, so a visible last position means the footer is on
            // screen; otherwise the list is laid out and dragged again.
            if (list.getLastVisiblePosition() == list.getCount() - 1) {
                return;
            }
            layout();
        }
    }

    /** Brings the list's footer into view and lets the list come to rest there that many times, with no answer arriving between. */
    private static void restOnFooter(ListView list, int times) {
        // getCount() - 1 is the footer's position, so the selection lands on it before the rest
        // events go to the list's scroll listener.
        list.setSelection(list.getCount() - 1);
        layout();
        for (int i = 0; i < times; i++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private static void saveMarker(String type, String group) {
        // Each call opens its own DatabaseManager and closes it again, so nothing is held open
        // between the test's steps.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.save(notice(type, group));
        db.closeDB();
    }

    /**
     * Lists the groups of every marker stored for the type, for example ["3"] once type 1's marker
     * is cleared.
     */
    private static List<String> markers(String type) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        List<String> groups = db.query(type).stream().map(NoticeInfo::getGroup).collect(Collectors.toList());
        db.closeDB();
        return groups;
    }

    private static int shown(ListView list) {
        // The adapter count includes the footer: with 20 notices and one footer it is 21, and this
        // returns 20.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The row of that position on screen. */
    private static View rowShown(ListView list, int position) {
        // getChildAt counts from the first visible row, so position 20 with row 15 first on screen
        // is child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the views lay out (the layout pass runs on the main looper's next frames). */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
