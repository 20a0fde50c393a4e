package com.welvoro.hicampus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.SharedPreferencesManager;

import java.util.function.BooleanSupplier;

import campusserver.CampusServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the campus-server replacement with its starting data, and the app opened from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() {
        CampusServer.start();
        CampusServer.reset();
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, Idle.until(condition, 10_000));
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertTrue("started " + next.getComponent().getClassName(),
                expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Opens the app from its launcher activity and follows it to the home screen. */
    protected static MainActivity startApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return follow(start, MainActivity.class);
    }

    /** Opens the app with a saved user, as a former login leaves it, and waits for the home screen's auto-login. */
    protected static MainActivity startAppAs(String userId, String password, String userType) throws InterruptedException {
        SharedPreferencesManager prefs = AppUtils.getSharedPreferencesManager();
        prefs.saveUserId(userId);
        prefs.savePassword(password);
        prefs.saveUserType(userType);
        MainActivity main = startApp();
        waitFor("auto-login", prefs::hasLogined);
        return main;
    }
}
