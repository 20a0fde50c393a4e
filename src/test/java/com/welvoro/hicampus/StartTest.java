/*
 * Checks what happens at start. Home must open with four tabs and 学习 selected. The first launch
 * shows a two-page introduction whose start button leads to MainActivity, and later launches skip
 * it. At start the push bind registers the device at rest/device/add, and the server's banners
 * replace the six built-in ones. The banner test stops the shared request queue before the app
 * starts, so the built-in banners can be checked before the banner/pics answer can arrive.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.util.AppUtils;

import java.util.Arrays;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void startOpensHomeWithFourTabs() throws Exception {
        MainActivity main = startApp();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // The count comes from the TabWidget's indicator views, which exist only because
        // RealTabHostShadow lets the real TabHost code add them.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("学习", tabs.getCurrentTabTag());
    }

    @Test
    public void firstStartShowsTheIntroductionThenHome() throws Exception {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pages = (ViewPager) first.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertNotNull(pages.findViewById(R.id.introduction_step_one));
        // While the introduction is showing, nothing has been started yet.
        assertNull(shadowOf(first).getNextStartedActivity());
        // The page is switched without smooth scrolling, and idling the looper lets page two lay
        // out so its views can be found.
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pages.findViewById(R.id.introduction_step_two));
        pages.findViewById(R.id.start).performClick();
        assertTrue(first.isFinishing());
        follow(first, MainActivity.class);

        // A second launch in the same test shows no view pager, so the first run's completion has
        // been remembered.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNull(next.findViewById(R.id.view_pager));
        follow(next, MainActivity.class);
    }

    @Test
    public void pushBindAtStartRegistersTheDevice() throws Exception {
        startApp();
        CampusServer.Request add = waitForRequestTo("rest/device/add");
        assertNotNull(AppUtils.mBdUserId);
        // The body must carry the same user and channel ids that the bind left in AppUtils.
        assertEquals(AppUtils.mBdUserId, add.body.get("userId"));
        assertEquals(AppUtils.mBdChannelId, add.body.get("channelId"));
        assertEquals("2", add.body.get("deviceType"));
        assertTrue(add.body.containsKey("appId"));
    }

    @Test
    public void serverBannersReplaceTheDefaultOnes() throws Exception {
        // the queue is held until the defaults have been seen, so the answer cannot come first
        AppUtils.getRequestQueue().stop();
        MainActivity main = startApp();
        // The fragment is found by the tag 学习, the same tag the tab test expects to be selected.
        View study = main.getSupportFragmentManager().findFragmentByTag("学习").getView();
        PagerAdapter banners = ((ViewPager) study.findViewById(R.id.view_pager)).getAdapter();
        // Six built-in banners, all given as resource ids, which is why every source is an
        // Integer.
        assertEquals(6, banners.getCount());
        assertTrue(Arrays.stream(main.getBannerSources()).allMatch(s -> s instanceof Integer));

        // Restarting the queue lets the held banner/pics request go out; the count drops from 6 to
        // 3, and the sources become the server's image URLs.
        AppUtils.getRequestQueue().start();
        waitFor("banner/pics", () -> banners.getCount() == 3);
        assertArrayEquals(new Object[] {"http://203.0.113.36/hicampus/images/banner/1.png",
                "http://203.0.113.36/hicampus/images/banner/2.png", "http://203.0.113.36/hicampus/images/banner/3.png"},
                main.getBannerSources());
    }
}
