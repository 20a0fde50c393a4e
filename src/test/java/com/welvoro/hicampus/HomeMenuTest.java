/*
 * Drives the home screen's menu entries and a few related screens against the CampusServer
 * replacement, using helpers inherited from AppTest to start the app, follow started activities,
 * wait, and read recorded requests. Each test either starts the app or builds one activity
 * directly, acts through real view clicks, then checks what the UI shows and, where relevant, what
 * request reached the server. openMenuItem is the shared way into the slide menu, urlField and
 * confirmButton find the URL setting's widgets by child position, and collectTexts flattens a view
 * tree into its strings for the agreement check.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.StringRequest;
import com.welvoro.hicampus.activity.AddFunctionActivity;
import com.welvoro.hicampus.activity.AgreementActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.MarkActivity;
import com.welvoro.hicampus.activity.TestActivity;
import com.welvoro.hicampus.activity.WebViewActivity;
import com.welvoro.hicampus.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's slide menu, the 模块添加 cell, the server URL setting and the agreement page. */
public class HomeMenuTest extends AppTest {

    @Test
    public void markSendsStarsAndText() throws Exception {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        openMenuItem(main, R.id.more_mark);
        // follow takes the activity the menu click started, so the mark screen is checked in that
        // same flow.
        MarkActivity mark = follow(main, MarkActivity.class);
        ((RatingBar) mark.findViewById(R.id.rating_bar)).setRating(4);
        type(mark, R.id.question, "很好用");
        mark.findViewById(R.id.commit).performClick();

        CampusServer.Request sent = waitForRequestTo("app/evaluation");
        // The bar's float rating reaches the body as text: setRating(4) gives 4.0f, which is sent
        // as "4.0", not "4".
        assertEquals("4.0", sent.body.get("score"));
        assertEquals("很好用", sent.body.get("content"));
        assertEquals("2014010101", sent.body.get("userId"));
        // The thanks dialog follows the request rather than the click, so it is polled for before
        // its title is read.
        waitFor("the thanks", () -> "评分成功!".equals(dialogText(R.id.txt_msg)));
        assertEquals("评分", dialogText(R.id.txt_title));
    }

    @Test
    public void versionCheckSaysUpToDate() throws Exception {
        MainActivity main = startApp();
        openMenuItem(main, R.id.more_version);

        waitFor("the version dialog", () -> ShadowDialog.getLatestDialog() != null
                && "已经是最新版本！".equals(dialogText(R.id.txt_msg)));
        // More than one latestversion request may be recorded, so any one carrying appType=android
        // is enough.
        assertTrue(requestsTo("app/latestversion").stream().anyMatch(r -> "android".equals(r.query.get("appType"))));
    }

    @Test
    public void clearCacheEmptiesTheRequestCacheOnConfirm() throws Exception {
        MainActivity main = startApp();
        Cache cache = AppUtils.getRequestQueue().getCache();
        // A StringRequest built for the same banner URL yields the cache key Volley stores that
        // answer under, without sending anything.
        String banners = new StringRequest("http://203.0.113.36/hicampus/banner/pics", null, null).getCacheKey();
        // Waiting until the banner answer is cached ensures the null check below proves a clear,
        // not an entry that was never written.
        waitFor("the cached banner answer", () -> cache.get(banners) != null);
        openMenuItem(main, R.id.more_cache);

        assertEquals("警告", dialogText(R.id.txt_title));
        assertEquals("确定要清除缓存吗？", dialogText(R.id.txt_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // This is checked right after the click with no wait, so it relies on the clear happening
        // within the confirm click.
        assertNull(cache.get(banners));
    }

    @Test
    public void aboutOpensWebViewOfType15() throws Exception {
        MainActivity main = startApp();
        openMenuItem(main, R.id.more_about);

        // peek leaves the intent queued, so follow can still take the same intent afterwards.
        Intent next = shadowOf(main).peekNextStartedActivity();
        WebViewActivity about = follow(main, WebViewActivity.class);
        assertEquals(15, next.getIntExtra("contentType", -1));
        assertEquals("关于", text(about, R.id.title_text));
    }

    @Test
    public void addModuleCellListsTheAccountsStudyModules() throws Exception {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        GridView grid = (GridView) main.getSupportFragmentManager().findFragmentByTag("学习").getView()
                .findViewById(R.id.function_module);
        // The add cell is the adapter's last position; a null convertView makes the adapter
        // inflate a fresh cell for reading and clicking.
        View addCell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        assertEquals("模块添加", text(addCell, R.id.function_title));
        addCell.findViewById(R.id.function_icon).performClick();

        Intent next = shadowOf(main).peekNextStartedActivity();
        AddFunctionActivity add = follow(main, AddFunctionActivity.class);
        assertEquals("study", next.getStringExtra("type"));
        ListView list = (ListView) add.findViewById(R.id.function_list);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is inflated through the adapter instead of read from the ListView's children,
        // so rows are read even if the list has not laid them out.
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        // The comparison uses a list, so the order of the three modules matters as well as the
        // names.
        assertEquals(Arrays.asList("早操", "成绩单", "课程表"), names);
    }

    @Test
    public void serverUrlSettingRefusesABlankEntry() {
        TestActivity setting = Robolectric.buildActivity(TestActivity.class).setup().get();
        // A whitespace-only entry is used to show that blanks are judged after trimming.
        urlField(setting).setText("   ");
        confirmButton(setting).performClick();

        assertEquals("请输入url", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        // The stored URL stays the empty default, so nothing was saved.
        assertEquals("", AppUtils.getSharedPreferencesManager().getWebUrl());
    }

    @Test
    public void savedServerUrlTakesEffectAfterRestart() throws Exception {
        TestActivity setting = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The surrounding spaces are there to show, at the next assertion, that the saved value is
        // trimmed.
        urlField(setting).setText("  http://203.0.113.10/hicampus/other/ ");
        confirmButton(setting).performClick();
        assertEquals("http://203.0.113.10/hicampus/other/", AppUtils.getSharedPreferencesManager().getWebUrl());
        assertEquals("修改url成功，退出app后新的url将生效。", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());

        // Running init again stands in for a restart, so the saved URL is picked up the way a new
        // launch would.
        AppUtils.init(RuntimeEnvironment.getApplication());
        startApp();
        waitFor("other/banner/pics", () -> !requestsTo("other/banner/pics").isEmpty());
        // With the saved URL in force, the default path gets no banner request at all.
        assertTrue(requestsTo("banner/pics").isEmpty());
    }

    @Test
    public void agreementShowsItsPage() {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(agreement.findViewById(android.R.id.content), texts);
        // texts.toString() is the failure message, so a failure prints everything that was found
        // on the page.
        assertTrue(texts.toString(), texts.contains("服务协议"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("HiCampus 用户服务协议")));
    }

    // ---- helpers ----

    /** Opens the slide menu with the title's right button and clicks one of its items. */
    private static void openMenuItem(MainActivity main, int item) {
        main.findViewById(R.id.right_button).performClick();
        View view = main.findViewById(item);
        // Asserting isShown makes the test fail when the menu did not open, rather than clicking
        // an item that cannot be seen.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static ViewGroup testRoot(Activity setting) {
        // The first child of the content frame is the root view the activity set as its content.
        return (ViewGroup) ((ViewGroup) setting.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EditText urlField(Activity setting) {
        // Chosen by position, so reordering the setting screen's children breaks these two
        // lookups.
        return (EditText) testRoot(setting).getChildAt(2);
    }

    private static View confirmButton(Activity setting) {
        return testRoot(setting).getChildAt(4);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Buttons and EditTexts are TextViews, so their text is collected too; only ViewGroups are
        // descended, depth first, in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
