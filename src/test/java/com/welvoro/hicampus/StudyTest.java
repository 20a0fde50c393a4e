/*
 * Exercises the 学习 tab's screens against CampusServer data: scores, the course table and morning
 * exercise. Each test logs in as a student or a teacher and opens a screen through open. It then
 * waits for the list or grid to fill, checks the query parameters of the request the screen sent,
 * and checks what the rows show. findCourse searches the table grid for a cell whose text starts
 * with the course name followed by a newline. background reads the resource id a score cell's
 * background drawable was created from, so the colour bands are compared by resource.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvoro.hicampus.activity.CourseDetailInfoActivity;
import com.welvoro.hicampus.activity.CourseTableActivity;
import com.welvoro.hicampus.activity.ExerciseActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.ScoreActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import campusserver.CampusServer;

import org.junit.Test;

public class StudyTest extends AppTest {

    @Test
    public void scoresShowThisTermThenAllTerms() throws Exception {
        ScoreActivity score = open(startAppAs("2014010101", "123456", "student"), "成绩单", ScoreActivity.class);
        ListView list = (ListView) score.findViewById(R.id.score_list);
        waitFor("this term's scores", () -> list.getAdapter().getCount() > 0);
        assertEquals("2014010101", lastRequestTo("cj/latestcj").query.get("userId"));
        // This term has five rows, and the first of them carries the term header.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("2015-2016学年第二学期", text(row(list, 0), R.id.term));
        assertEquals("数据结构", text(row(list, 0), R.id.course_name));
        assertEquals("92", text(row(list, 0), R.id.course_score));

        score.findViewById(R.id.all).performClick();
        // After all is clicked the list grows to 12. This term's five rows still come first, so
        // index 5 is the first row of the earlier term.
        waitFor("all scores", () -> list.getAdapter().getCount() == 12);
        assertEquals("2014010101", lastRequestTo("cj/allcj").query.get("userId"));
        View firstOfEarlierTerm = row(list, 5);
        assertEquals("2015-2016学年第一学期", text(firstOfEarlierTerm, R.id.term));
        assertEquals("离散数学", text(firstOfEarlierTerm, R.id.course_name));
        // The term label appears only on a term's first row; the next row of the same term has it
        // set to GONE.
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.term).getVisibility());
    }

    @Test
    public void eachScoreTakesItsBandsColour() throws Exception {
        ScoreActivity score = open(startAppAs("2014010101", "123456", "student"), "成绩单", ScoreActivity.class);
        ListView list = (ListView) score.findViewById(R.id.score_list);
        waitFor("this term's scores", () -> list.getAdapter().getCount() > 0);
        // The marks read from the data are 92, 76, 58 and 64, and each maps to its own band; row 1
        // is left unchecked.
        assertEquals(R.drawable.score_perfect, background(row(list, 0)));   // 92
        assertEquals(R.drawable.score_good, background(row(list, 2)));      // 76
        assertEquals(R.drawable.score_fail, background(row(list, 3)));      // 58
        assertEquals(R.drawable.score_pass, background(row(list, 4)));      // 64
    }

    @Test
    public void aGradeInWordsShowsInItsBand() throws Exception {
        // This account has four rows this term, and the fourth holds a grade in words rather than
        // a number.
        ScoreActivity score = open(startAppAs("2014010102", "123456", "student"), "成绩单", ScoreActivity.class);
        ListView list = (ListView) score.findViewById(R.id.score_list);
        waitFor("this term's scores", () -> list.getAdapter().getCount() == 4);
        assertEquals("优秀", text(row(list, 3), R.id.course_score));
        assertEquals(R.drawable.score_perfect, background(row(list, 3)));
    }

    @Test
    public void studentCourseTableShowsTheCurrentWeekAndOpensACourse() throws Exception {
        CourseTableActivity table = open(startAppAs("2014010101", "123456", "student"), "课程表", CourseTableActivity.class);
        TextView os = waitForCourse(table, "操作系统");
        CampusServer.Request week = lastRequestTo("kcb/xh/weekkcb");
        assertEquals("student", week.query.get("type"));
        assertEquals("2014010101", week.query.get("userId"));
        // The first request sends opweek as an empty string, and the table then shows 第6周, taken
        // from the server's answer.
        assertEquals("", week.query.get("opweek"));
        assertFalse(requestsTo("kcb/week").isEmpty());
        assertEquals("第6周", text(table, R.id.week));
        // A cell's text is name, room and teacher, one per line, and findCourse relies on this
        // layout.
        assertEquals("操作系统\n教学楼A205\n陈老师", os.getText().toString());
        assertNotNull(findCourse(table, "数据结构"));
        // 软件工程导论 is not in week 6; it appears only after week 10 is chosen further down.
        assertNull(findCourse(table, "软件工程导论"));

        os.performClick();
        CourseDetailInfoActivity detail = follow(table, CourseDetailInfoActivity.class);
        assertEquals("操作系统", text(detail, R.id.name));
        assertEquals("陈老师", text(detail, R.id.teacher));
        assertEquals("教学楼A205", text(detail, R.id.room));
        assertEquals("3-4", text(detail, R.id.section));
        assertEquals("1-8周", text(detail, R.id.study_week));
        assertEquals("48", text(detail, R.id.period));
        assertEquals("3", text(detail, R.id.credit));
    }

    @Test
    public void teacherCourseTableAsksForTheTeachersCourses() throws Exception {
        CourseTableActivity table = open(startAppAs("10001", "123456", "teacher"), "课程表", CourseTableActivity.class);
        waitForCourse(table, "操作系统");
        CampusServer.Request week = lastRequestTo("kcb/xh/weekkcb");
        assertEquals("teacher", week.query.get("type"));
        assertEquals("10001", week.query.get("userId"));
        // A course that is in the student's table does not appear in this teacher's table.
        assertNull(findCourse(table, "大学英语（四）"));
    }

    @Test
    public void weekChooserLoadsAnotherWeek() throws Exception {
        CourseTableActivity table = open(startAppAs("2014010101", "123456", "student"), "课程表", CourseTableActivity.class);
        waitForCourse(table, "操作系统");
        table.findViewById(R.id.week_layout).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ListView weeks = (ListView) popup.getContentView().findViewById(R.id.week_list);
        // 20 weeks are listed, and index 9 is 第10周 because rows count from zero.
        assertEquals(20, weeks.getAdapter().getCount());
        View tenth = row(weeks, 9);
        assertEquals("第10周", text(tenth, R.id.week));

        tenth.findViewById(R.id.week).performClick();
        waitForCourse(table, "软件工程导论");
        // get(1) is the second weekkcb request, after the initial one, and it carries the chosen
        // week as "10".
        assertEquals("10", requestsTo("kcb/xh/weekkcb").get(1).query.get("opweek"));
        assertEquals("第10周", text(table, R.id.week));
        assertNull(findCourse(table, "操作系统"));
        // Choosing a week both reloads the table and closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void morningExerciseShowsTermCountAndDaysByMonth() throws Exception {
        ExerciseActivity exercise = open(startAppAs("2014010101", "123456", "student"), "早操", ExerciseActivity.class);
        ListView months = (ListView) exercise.findViewById(R.id.exercise_list);
        waitFor("exercise days", () -> months.getAdapter().getCount() > 0);
        assertEquals("2014010101", lastRequestTo("kwcjs").query.get("userId"));
        assertTrue(text(exercise, R.id.term).startsWith("学期："));
        assertTrue(text(exercise, R.id.term).endsWith("学期"));
        // The count 24次 matches the 24 entries in daysAgo.
        assertEquals("24次", text(exercise, R.id.count));

        // The data's days, counted back from today, grouped by month, oldest first.
        Map<Integer, List<String>> expected = new LinkedHashMap<>();
        // Days are listed in descending order, so months are met oldest first; if today is the
        // 5th, 1 to 4 days ago fall in this month and the rest fall earlier.
        int[] daysAgo = {38, 37, 36, 31, 30, 29, 25, 24, 23, 22, 18, 17, 16, 15, 14, 11, 10, 9, 8, 7, 4, 3, 2, 1};
        for (int ago : daysAgo) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -ago);
            // LinkedHashMap keeps months in first-seen order; Calendar.MONTH counts from zero,
            // which is why the label adds 1.
            expected.computeIfAbsent(day.get(Calendar.MONTH), m -> new ArrayList<>()).add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        }
        assertEquals(expected.size(), months.getAdapter().getCount());
        int i = 0;
        for (Map.Entry<Integer, List<String>> month : expected.entrySet()) {
            View item = row(months, i++);
            assertEquals((month.getKey() + 1) + "月", text(item, R.id.exercise_date));
            GridView days = (GridView) item.findViewById(R.id.exercise_content);
            List<String> shown = new ArrayList<>();
            for (int d = 0; d < days.getAdapter().getCount(); d++) {
                // Each day cell is built with getView and a null convertView, reading the adapter
                // directly instead of the grid's laid-out children.
                shown.add(text(days.getAdapter().getView(d, null, days), R.id.content));
            }
            assertEquals(month.getValue(), shown);
        }
    }

    // ---- helpers ----

    /** Clicks the 学习 tab's cell with that name and builds the screen it starts. */
    static <T extends Activity> T open(MainActivity main, String cell, Class<T> screen) {
        // The click goes to the cell's function_icon, and follow then builds the activity the
        // click started.
        studyCell(main, cell).findViewById(R.id.function_icon).performClick();
        return follow(main, screen);
    }

    private static int background(View scoreRow) {
        return shadowOf(scoreRow.findViewById(R.id.course_score).getBackground()).getCreatedFromResId();
    }

    private static TextView waitForCourse(CourseTableActivity table, String name) throws InterruptedException {
        waitFor(name + " in the table", () -> findCourse(table, name) != null);
        // The lookup runs again after the wait, because the lambda's result is not kept.
        return findCourse(table, name);
    }

    private static TextView findCourse(CourseTableActivity table, String name) {
        ViewGroup grid = (ViewGroup) table.findViewById(R.id.table_content);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Matching the name plus a newline against the cell's first line means a course is not
            // matched by another course's name that merely begins the same way.
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(name + "\n")) {
                return (TextView) child;
            }
        }
        return null;
    }
}
