/*
 * Drives the semester calendar screen against the campus-server replacement, starting from the
 * data the base class resets before each test. A student is logged in and CalendarActivity is
 * opened directly. The tests then check the two fragments that the toggle button swaps under the
 * tag "calendar", the event popup with its reminder switch, the grid's Monday-first weeks under a
 * Sunday-first locale, and events that arrive while the screen is stopped. The fragment's list
 * adapter and the popup's reminder state fill only after the server answers, so the content and
 * popupShown helpers poll the main looper through waitFor before anything is read.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.welvoro.hicampus.activity.CalendarActivity;
import com.welvoro.hicampus.activity.CalendarGridFragment;
import com.welvoro.hicampus.activity.CalendarListFragment;
import com.welvoro.hicampus.entity.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CalendarTest extends AppTest {

    /** Event 3 of the data, 校园开放日: 32 days after the opening Monday, the Friday of week 5. */
    private static final String OPEN_DAY = "校园开放日";

    @Test
    public void calendarShowsTheSemesterInGridAndListAndAnEventsPopup() throws Exception {
        CalendarActivity calendar = openCalendar();
        assertTrue(text(calendar, R.id.semester_name_text).endsWith("学期"));
        // Index 0 is the first calendar/get request the screen sent on opening, which must ask for
        // semester 12.
        assertEquals("12", requestsTo("rest/biz/calendar/get").get(0).query.get("semesterId"));

        ListView grid = content(calendar, CalendarGridFragment.class);
        // Week n sits at row n + 1 here (week 5 at row 6, and week 1 at row 2 in the locale test),
        // so the first two rows are not weeks.
        assertEquals(24, grid.getAdapter().getCount());
        View week5 = row(grid, 6);
        assertEquals("5", text(week5, R.id.week_text));
        assertEquals(OPEN_DAY, text(week5, R.id.fri_description_text));
        // The empty Thursday shows that a one-day event marks only its own day's cell.
        assertEquals("", text(week5, R.id.thu_description_text));

        calendar.findViewById(R.id.toggle_btn).performClick();
        ListView list = content(calendar, CalendarListFragment.class);
        // The list holds the events themselves; the open day is the third, at position 2, and the
        // popup later asks about its eventId 3.
        assertEquals(6, list.getAdapter().getCount());
        View row = row(list, 2);
        assertEquals(OPEN_DAY, text(row, R.id.title_text));
        // The row is a detached view drawn by the adapter, passed with position 2 and id 2, as a
        // tap on the on-screen row would pass them.
        list.performItemClick(row, 2, 2);
        View popup = popupShown();
        assertEquals(OPEN_DAY, text(popup, R.id.title_text));
        assertEquals("校园开放日，欢迎家长和社会各界来校参观。", text(popup, R.id.description_text));
        assertEquals(text(row, R.id.date_text), text(popup, R.id.date_text));
        // Opening the popup asks the server for that event's reminder state, and with nothing
        // saved yet the switch must stay off.
        assertEquals("3", requestsTo("rest/biz/calendar/customnotice/status/get").get(0).query.get("eventId"));
        assertFalse(((SwitchCompat) popup.findViewById(R.id.notice_switch)).isChecked());

        // Toggling again must bring back the grid fragment; content times out after 10 s if a list
        // fragment stays under the tag.
        calendar.findViewById(R.id.toggle_btn).performClick();
        content(calendar, CalendarGridFragment.class);
    }

    @Test
    public void reminderSwitchIsSavedAndShownByTheNextPopup() throws Exception {
        CalendarActivity calendar = openCalendar();
        ListView grid = content(calendar, CalendarGridFragment.class);
        // row gives a new view that is not on screen, but it carries the adapter's click
        // listeners, so tapping its fri_layout opens the same popup as a tap in the grid.
        View week5 = row(grid, 6);
        week5.findViewById(R.id.fri_layout).performClick();
        View popup = popupShown();
        SwitchCompat reminder = (SwitchCompat) popup.findViewById(R.id.notice_switch);
        assertFalse(reminder.isChecked());
        reminder.performClick();
        // Turning the switch on does nothing by itself; only the confirm button sends the setting,
        // as a POST with eventId 3 and type 1.
        popup.findViewById(R.id.confirm_btn).performClick();
        waitFor("the save", () -> "保存事件通知设定信息成功".equals(ShadowToast.getTextOfLatestToast()));
        CampusServer.Request save = requestsTo("rest/biz/calendar/pushsetting/save").get(0);
        assertEquals("POST", save.method);
        assertEquals("3", save.body.get("eventId"));
        assertEquals("1", save.body.get("type"));

        week5.findViewById(R.id.fri_layout).performClick();
        View again = popupShown();
        // Two status requests show that each opening of the popup reloads the reminder state from
        // the server instead of reusing the first answer.
        assertEquals(2, requestsTo("rest/biz/calendar/customnotice/status/get").size());
        assertTrue(((SwitchCompat) again.findViewById(R.id.notice_switch)).isChecked());
    }

    @Test
    public void gridWeeksRunMondayToSundayAndAnOvernightEventMarksEachOfItsDays() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in the finally block to keep other
        // tests on their own week layout.
        Locale.setDefault(Locale.US);   // its weeks start on Sunday
        try {
            CalendarActivity calendar = openCalendar();
            // The app's own grid is awaited first, so the fragment committed below is the one left
            // under the tag.
            content(calendar, CalendarGridFragment.class);
            // a term opening on Sunday 2016-09-04; an event from Tuesday 18:00 to Thursday 9:00 of the week it ends
            ArrayList<CalendarEvent> events = new ArrayList<>();
            events.add(new Gson().fromJson("{\"id\":\"9\",\"title\":\"新生入学教育\",\"startDate\":"
                    + time(2016, Calendar.AUGUST, 30, 18) + ",\"endDate\":" + time(2016, Calendar.SEPTEMBER, 1, 9) + "}", CalendarEvent.class));
            // The replacement keeps the tag "calendar" so content finds it;
            // executePendingTransactions commits it at once instead of on a later looper turn.
            calendar.getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                    CalendarGridFragment.newInstance(events, time(2016, Calendar.SEPTEMBER, 4, 0), 20, null), "calendar").commit();
            calendar.getSupportFragmentManager().executePendingTransactions();

            // The term opens on Sunday 4 September, so its week 1 runs from Monday 29 August to
            // Sunday 4 September even though the US locale would start it on Sunday 28 August.
            View week1 = row(content(calendar, CalendarGridFragment.class), 2);
            assertEquals("1", text(week1, R.id.week_text));
            assertEquals("29", text(week1, R.id.mon_text));
            assertEquals("4", text(week1, R.id.sun_text));
            assertEquals("", text(week1, R.id.mon_description_text));
            // The event runs from Tuesday 30 August 18:00 to Thursday 1 September 9:00, so
            // Tuesday, Wednesday and Thursday are marked and Monday and Friday stay empty.
            assertEquals("新生入学教育", text(week1, R.id.tus_description_text));
            assertEquals("新生入学教育", text(week1, R.id.wed_description_text));
            assertEquals("新生入学教育", text(week1, R.id.thu_description_text));
            assertEquals("", text(week1, R.id.fri_description_text));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eventsArrivingWhileTheScreenIsLeftShowOnReturn() throws Exception {
        startAppAs("2014010101", "123456", "student");
        ActivityController<CalendarActivity> screen = Robolectric.buildActivity(CalendarActivity.class).setup();
        // The screen is stopped with saved state before calendar/get has answered, so the answer
        // has to be handled while it is not visible.
        screen.pause().saveInstanceState(new Bundle()).stop();
        waitForRequestTo("rest/biz/calendar/get");
        // waitForRequestTo only proves that the request left; settle idles 300 ms more so that its
        // answer lands while the screen is still stopped.
        settle();
        screen.start().resume();
        // After the restart the grid must show the same 24 rows as a screen that stayed open.
        assertEquals(24, content(screen.get(), CalendarGridFragment.class).getAdapter().getCount());
    }

    // ---- helpers ----

    private static long time(int year, int month, int day, int hour) {
        // The instance follows the default locale and time zone.
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including minutes, seconds and milliseconds, so the result is
        // exactly the given hour; month is the zero-based Calendar constant.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** CalendarActivity, which nothing in the app starts, reached by intent while logged in. */
    private static CalendarActivity openCalendar() throws InterruptedException {
        startAppAs("2014010101", "123456", "student");
        // setup runs create, start and resume; the fragment is added only once the semester's
        // events come back, hence the wait.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        waitFor("the semester's events", () -> calendar.getSupportFragmentManager().findFragmentByTag("calendar") != null);
        return calendar;
    }

    /** The list of the calendar fragment once it is of that kind. */
    private static ListView content(CalendarActivity calendar, Class<? extends Fragment> kind) throws InterruptedException {
        waitFor(kind.getSimpleName(), () -> {
            Fragment f = calendar.getSupportFragmentManager().findFragmentByTag("calendar");
            // The three checks guard in order against a fragment of the other kind still under the
            // tag, a fragment with no view yet, and a list whose adapter is not yet set.
            return kind.isInstance(f) && f.getView() != null
                    && ((ListView) f.getView().findViewById(R.id.list_view)).getAdapter() != null;
        });
        return (ListView) calendar.getSupportFragmentManager().findFragmentByTag("calendar").getView().findViewById(R.id.list_view);
    }

    /** The event popup's view, once its reminder state has loaded. */
    private static View popupShown() throws InterruptedException {
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The test takes the latest dialog closing as the sign that the reminder state has loaded.
        waitFor("the reminder state", () -> !ShadowDialog.getLatestDialog().isShowing());
        return popup.getContentView();
    }
}
