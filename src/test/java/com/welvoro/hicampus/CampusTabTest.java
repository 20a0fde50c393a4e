/*
 * Checks the 校园 tab of the home screen with no user logged in. Each test selects the third tab,
 * taps a cell of that tab's grid and follows the activity it starts. It then checks that
 * activity's title and the URL its WebView loads, which must be the content page for a type number
 * asked of content/geturl.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.GridView;

import com.welvoro.hicampus.activity.LocationActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.WebViewActivity;

import org.junit.Test;

/** The 校园 tab's cells and the web content they open. */
public class CampusTabTest extends AppTest {

    /**
     * The loaded URL must equal this prefix followed by the type number.
     */
    private static final String PAGE = "http://203.0.113.10/hicampus/content/page?type=";

    @Test
    public void cellOpensThePageThatGeturlNamesForItsType() throws Exception {
        MainActivity main = startApp();
        clickCampusCell(main, 1);
        WebViewActivity page = follow(main, WebViewActivity.class);
        assertShows(page, "学院简介", PAGE + 1);
    }

    @Test
    public void locationCellShowsTheLocationContent() throws Exception {
        MainActivity main = startApp();
        clickCampusCell(main, 5);
        LocationActivity location = follow(main, LocationActivity.class);
        assertShows(location, "地理位置", PAGE + 14);
    }

    private static void clickCampusCell(MainActivity main, int position) throws InterruptedException {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Tab index 2 is the 校园 tab; idling the main looper runs the tab host's fragment
        // transaction so the fragment tagged "校园" exists.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.getSupportFragmentManager().findFragmentByTag("校园").getView()
                .findViewById(R.id.function_module);
        // getChildAt counts the grid's children on screen, so the wait needs more children than
        // the position asked for.
        waitFor("the campus cells", () -> grid.getChildCount() > position);
        grid.getChildAt(position).findViewById(R.id.function_icon).performClick();
    }

    private static void assertShows(Activity page, String title, String url) throws InterruptedException {
        assertEquals(title, text(page, R.id.title_text));
        WebView web = (WebView) page.findViewById(R.id.content_webview);
        // The URL comes back from the server asynchronously, so the WebView has loaded nothing
        // until the answer arrives.
        waitFor("content/geturl", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
