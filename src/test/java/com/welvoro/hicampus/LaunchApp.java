/*
 * Walks a first launch under Robolectric with native graphics so views really draw: the server
 * starts before any activity, the introduction's pages are shown one by one, its start button is
 * clicked, and MainActivity is built from the intent that click fired before each tab is selected
 * in turn. After each page or tab, print writes the visible texts and images as an outline
 * indented by depth, and screenshot draws the decor view into a bitmap and saves it as PNG. The
 * output directory can be changed with the screenshot.dir system property.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import campusserver.CampusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a unit test: the name doesn't match Surefire's patterns): starts the campus-server
 * replacement, opens the launcher activity as a person would on a first start, goes through the
 * introduction to the home screen, shows each tab in turn, prints the text on screen and writes
 * target/screenshots/introduction-N.png and tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        CampusServer.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // a first start: the introduction's two pages, then 立即体验 on the second
        ViewPager intro = (ViewPager) start.findViewById(R.id.view_pager);
        for (int i = 0; i < intro.getAdapter().getCount(); i++) {
            // Without smooth scrolling the page switch is immediate, and idling the looper lets it
            // settle before the dump.
            intro.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("=== introduction page " + (i + 1) + " ===");
            for (int c = 0; c < intro.getChildCount(); c++) {
                // ViewPager keeps neighbouring pages as children too, so only the child whose left
                // edge matches the scroll offset, the page on screen, is printed.
                if (intro.getChildAt(c).getLeft() == intro.getScrollX()) {
                    print(intro.getChildAt(c), "");
                }
            }
            screenshot(start, "introduction-" + (i + 1) + ".png");
        }
        Button startButton = (Button) start.findViewById(R.id.start);
        startButton.performClick();
        System.out.println("tapped \"" + startButton.getText() + "\" on the introduction's second page");
        // getNextStartedActivity removes the intent from the queue, unlike peek.
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity opened " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            tabs.setCurrentTab(i);
            // The condition never holds, so this only pumps the main looper for about 1.5 seconds,
            // giving the tab's network and image results time to land; the false it returns is
            // ignored.
            Idle.until(() -> false, 1500);
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent out of the queue means each tab reports only an activity started
            // since the previous tab.
            Intent opened = shadowOf(main).getNextStartedActivity();
            System.out.println("=== tab " + i + ": " + tabs.getCurrentTabTag() + " ==="
                    + (opened == null ? "" : " (it opened " + opened.getComponent().getShortClassName() + ")"));
            print(main.getWindow().getDecorView(), "");
            screenshot(main, "tab-" + i + ".png");
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        // mkdirs result is ignored; an existing directory is fine, and a failure shows up when the
        // file is opened.
        dir.mkdirs();
        File png = new File(dir, name);
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the assert fails the run if
            // encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        // Returning here also skips the whole subtree of an invisible or gone view.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews and ImageViews without a drawable print nothing, but ViewGroups still
        // recurse, so their children are listed one space deeper.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            System.out.println(indent + "ImageView " + v.getWidth() + "x" + v.getHeight());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + " ");
            }
        }
    }
}
