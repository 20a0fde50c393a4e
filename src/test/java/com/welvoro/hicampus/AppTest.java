package com.welvoro.hicampus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.SharedPreferencesManager;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import campusserver.CampusServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Base of the app's tests: the campus-server replacement with its starting data, and the app opened from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Runs before every test, so each test starts from the server's starting data. Tests here
     * change that data; a booked bed, for one, stays booked until the next reset.
     */
    @Before
    public void startServer() {
        CampusServer.start();
        CampusServer.reset();
    }

    /** A person's first tap puts the windows in touch mode: lists then keep no selection that moves them. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Idle.until reports whether the condition held within the limit. Ignoring that result
        // would let a timed-out wait pass silently.
        assertTrue("timed out waiting for " + what, Idle.until(condition, 10_000));
    }

    /** Idles the main looper 300 ms more, so that answers still on their way arrive before the next check. */
    protected static void settle() throws InterruptedException {
        // The condition never holds, so this always idles the full 300 ms and never fails.
        Idle.until(() -> false, 300);
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // This takes the intent off the started-activity queue, so each start can be followed only
        // once. Use peekNextStartedActivity to look without taking it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertTrue("started " + next.getComponent().getClassName(),
                expected.getName().equals(next.getComponent().getClassName()));
        // setup() runs the whole create-to-resume sequence, so the returned activity has already
        // made its first requests.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Opens the app from its launcher activity, past the introduction as a former start leaves it, and follows it to the home screen. */
    protected static MainActivity startApp() {
        // This must be stored before StartActivity is built; otherwise it would not go on to
        // MainActivity.
        AppUtils.getSharedPreferencesManager().setFirstStart(false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return follow(start, MainActivity.class);
    }

    /** Opens the app with a saved user, as a former login leaves it, and waits for the home screen's auto-login. */
    protected static MainActivity startAppAs(String userId, String password, String userType) throws InterruptedException {
        // The saved user is in place before MainActivity is created, so its auto-login finds it.
        SharedPreferencesManager prefs = AppUtils.getSharedPreferencesManager();
        prefs.saveUserId(userId);
        prefs.savePassword(password);
        prefs.saveUserType(userType);
        MainActivity main = startApp();
        waitFor("auto-login", prefs::hasLogined);
        return main;
    }

    /** The 学习 grid's cell with that name, as its adapter draws it. */
    protected static View studyCell(MainActivity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.function_module);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter draw a fresh cell. This works even before the
            // grid has laid out any children.
            View item = grid.getAdapter().getView(i, null, grid);
            if (name.equals(text(item, R.id.function_title))) {
                return item;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    /** A notice marker of that type and group, as the app's notice database keeps them. */
    protected static NoticeInfo notice(String type, String group) {
        NoticeInfo n = new NoticeInfo();
        n.setType(type);
        n.setGroup(group);
        return n;
    }

    /** Every request the app sent to that path (after /hicampus/), in order. */
    protected static List<CampusServer.Request> requestsTo(String path) {
        // Paths are compared exactly, without query strings, e.g. "rest/biz/calendar/get".
        return CampusServer.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** The last request the app sent to that path; fails if there is none. */
    protected static CampusServer.Request lastRequestTo(String path) {
        List<CampusServer.Request> sent = requestsTo(path);
        assertFalse("no request to " + path, sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** Waits until the app has sent a request to that path, and returns the last one. */
    protected static CampusServer.Request waitForRequestTo(String path) throws InterruptedException {
        waitFor(path, () -> !requestsTo(path).isEmpty());
        return lastRequestTo(path);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The row the list's adapter draws for that position (a new view, not the one on screen). */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A text of the dialog showing, or null when none shows or it has no such view (the progress dialog). */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog has no view with that id, so it yields null here. progressShowing
        // relies on that to tell it apart.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The message of the dialog showing, or null (see dialogText). */
    protected static String dialogMessage() {
        return dialogText(R.id.txt_msg);
    }

    /** The item of the action sheet showing with that label. */
    protected static View sheetItem(String label) {
        // This assumes the latest dialog is the action sheet and that every child of its content
        // is a TextView.
        ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no sheet item " + label);
    }
}
