/*
 * Drives the lost-and-found, one-card and repair screens under Robolectric, reaching each one as a
 * logged-in student would and checking both what is shown and the requests the campus test server
 * recorded. Each test taps views, runs the main looper and waits for a condition before it reads
 * the recorded request fields: query, body, files and method. Activities started for a result are
 * answered by hand: the helpers write a PNG at the Uri an intent names and return RESULT_OK, so
 * the camera, gallery and crop steps run without those apps. The private helpers open screens,
 * read list rows and force layout so list children exist.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvoro.hicampus.activity.CardActivity;
import com.welvoro.hicampus.activity.FindlostActivity;
import com.welvoro.hicampus.activity.FoundLostDeployActivity;
import com.welvoro.hicampus.activity.FoundLostDetail;
import com.welvoro.hicampus.activity.InteractiveWebViewActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.MaintenanceInputActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 生活 tab: lost and found, the one-card records, repair requests. */
public class LifeTest extends AppTest {

    // ---- lost and found ----

    @Test
    public void foundListShowsMineThenAll() throws Exception {
        // The 招领 tab opens on its 我的 list, requested with this student's id; this student has no
        // found posts, so the empty-state text is the sign that the answer has arrived.
        FindlostActivity findlost = openFindlost();
        TextView error = (TextView) findlost.findViewById(R.id.error);
        waitFor("mine list", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("没有相关信息", error.getText().toString());
        CampusServer.Request mine = lastRequestTo("lostfound/get");
        assertEquals("found", mine.query.get("category"));
        assertEquals("2014010101", mine.query.get("userId"));

        // Switching to 全部 requests again with userId "0" and fills the first page of 20 rows,
        // after which the error text goes back to INVISIBLE.
        ListView list = showAll(findlost);
        assertEquals("0", lastRequestTo("lostfound/get").query.get("userId"));
        assertEquals(20, items(list).getCount());
        assertEquals("拾到学生证", rowTitles(list).get(0));
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    /**
     * Tab index 1 is 寻物, whose own list requests category "lost" with the student's id and holds
     * two posts.
     */
    @Test
    public void lostTabShowsMyLostPosts() throws Exception {
        FindlostActivity findlost = openFindlost();
        FragmentTabHost tabs = (FragmentTabHost) findlost.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // Runs the pending tab change before lost_list is looked up, so the fragment holding it is
        // in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("寻物", tabs.getCurrentTabTag());
        ListView list = (ListView) findlost.findViewById(R.id.lost_list);
        waitFor("my lost posts", () -> items(list).getCount() == 2);
        CampusServer.Request mine = lastRequestTo("lostfound/get");
        assertEquals("lost", mine.query.get("category"));
        assertEquals("2014010101", mine.query.get("userId"));
        // rowTitles reads only laid-out children, so layout has to run before it.
        layout(findlost);
        assertEquals(List.of("丢失学生证", "丢失钥匙"), rowTitles(list));
    }

    /**
     * Searching sends the typed text as searchStr, and the server answers with three rows.
     */
    @Test
    public void searchSendsTheKeywordAndShowsOnlyMatches() throws Exception {
        FindlostActivity findlost = openFindlost();
        ListView list = showAll(findlost);
        EditText search = (EditText) findlost.findViewById(R.id.search_keyword);
        search.setText("钥匙");
        // Calls the editor action directly with IME_ACTION_SEARCH, as the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search result", () -> items(list).getCount() == 3);
        assertEquals("钥匙", lastRequestTo("lostfound/get").query.get("searchStr"));
        layout(findlost);
        // Without this check, an empty child list would let the loop below pass with nothing
        // tested.
        assertFalse(rowTitles(list).isEmpty());
        for (String title : rowTitles(list)) {
            assertTrue(title, title.contains("钥匙"));
        }
    }

    /**
     * The next page's startIndex is the count already shown: after a first page of 20 rows it is
     * "20", and 全部 keeps userId "0".
     */
    @Test
    public void scrollingToTheFooterLoadsTheNextPage() throws Exception {
        FindlostActivity findlost = openFindlost();
        ListView list = showAll(findlost);
        // With no header, position getCount() of the wrapped adapter (20 here) is the first one
        // past the data rows, which is the footer.
        list.setSelection(items(list).getCount());
        layout(findlost);
        // No real scrolling happens, so the captured scroll listener is told directly that the
        // list came to rest, the same call a finished fling makes.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", () -> items(list).getCount() > 20);
        CampusServer.Request next = lastRequestTo("lostfound/get");
        assertEquals("20", next.query.get("startIndex"));
        assertEquals("0", next.query.get("userId"));
    }

    /**
     * Two rest events with no answer between them must load the second page only once: the count
     * has to reach 20 + 5 = 25 and still be 25 after settle() lets any late answer in.
     */
    @Test
    public void foundListShowsOnlyTheAnswerToTheLastRequest() throws Exception {
        FindlostActivity findlost = openFindlost();
        ListView list = showAll(findlost);
        list.setSelection(items(list).getCount());
        layout(findlost);
        for (int i = 0; i < 2; i++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitFor("next page", () -> items(list).getCount() == 25);
        settle();
        assertEquals(25, items(list).getCount());

        // 全部 is reloading when 我的 is chosen
        findlost.findViewById(R.id.all).performClick();
        // 我的 is chosen while the 全部 answer is still outstanding; the list must end empty with the
        // empty-state text, so a 全部 answer that lands afterwards is not shown.
        findlost.findViewById(R.id.mine).performClick();
        TextView error = (TextView) findlost.findViewById(R.id.error);
        waitFor("mine list", () -> error.getVisibility() == View.VISIBLE);
        settle();
        assertEquals(0, items(list).getCount());
        assertEquals("没有相关信息", error.getText().toString());
    }

    /**
     * Same race on the 寻物 tab: after 我的, 全部, 我的, the list must still hold the student's two lost
     * posts.
     */
    @Test
    public void lostListShowsOnlyTheTabChosenLast() throws Exception {
        FindlostActivity findlost = openFindlost();
        FragmentTabHost tabs = (FragmentTabHost) findlost.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) findlost.findViewById(R.id.lost_list);
        waitFor("my lost posts", () -> items(list).getCount() == 2);

        // 全部 is still loading when 我的 is chosen again
        findlost.findViewById(R.id.all).performClick();
        findlost.findViewById(R.id.mine).performClick();
        // Three "lost" requests mean the first 我的 load plus the 全部 and second 我的 ones, so both
        // pending answers have been requested before the titles are read.
        waitFor("both answers", () -> requestsTo("lostfound/get").stream().filter(r -> "lost".equals(r.query.get("category"))).count() == 3);
        settle();
        layout(findlost);
        assertEquals(List.of("丢失学生证", "丢失钥匙"), rowTitles(list));
    }

    /**
     * The first 全部 row is the student-card post: the detail shows its fields, and because it has
     * one photo only the first of the three image slots is VISIBLE.
     */
    @Test
    public void tapOnItemShowsDetailAndPhotoLarge() throws Exception {
        FindlostActivity findlost = openFindlost();
        ListView list = showAll(findlost);
        list.getChildAt(0).performClick();
        FoundLostDetail detail = follow(findlost, FoundLostDetail.class);
        assertEquals("失物招领", text(detail, R.id.title));
        assertEquals("拾到学生证", text(detail, R.id.subject));
        assertEquals("13900000000", text(detail, R.id.phone));
        assertEquals("拾取地点", text(detail, R.id.lable_event_position));
        assertEquals("图书馆二楼", text(detail, R.id.event_position));
        assertTrue(text(detail, R.id.description).startsWith("在图书馆二楼拾到学生证"));

        LinearLayout images = (LinearLayout) detail.findViewById(R.id.image_layout);
        assertEquals(3, images.getChildCount());
        assertEquals(View.VISIBLE, images.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, images.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, images.getChildAt(2).getVisibility());
        // The detail fetches found1.png itself; waiting for that request shows the photo load has
        // started before the slot is tapped.
        waitFor("the photo", () -> !requestsTo("images/lostfound/found1.png").isEmpty());

        // Tapping a shown photo opens a PopupWindow whose content holds the large image view.
        images.getChildAt(0).performClick();
        PopupWindow preview = latestPopup();
        assertNotNull(preview);
        assertTrue(preview.isShowing());
        assertNotNull(preview.getContentView().findViewById(R.id.image));
    }

    /**
     * The post is made from the 我的 list, so the test waits first for its empty state; the later
     * count of 1 then comes from the reload after the post.
     */
    @Test
    public void postWithTwoPhotosShowsInListAndDetailHidesTheThirdSlot() throws Exception {
        FindlostActivity findlost = openFindlost();
        TextView error = (TextView) findlost.findViewById(R.id.error);
        waitFor("mine list", () -> error.getVisibility() == View.VISIBLE);

        findlost.findViewById(R.id.deploy).performClick();
        // The deploy screen is started for a result; its intent is taken from the shadow and used
        // to build that activity directly, since Robolectric does not launch it.
        Intent deployIntent = shadowOf(findlost).getNextStartedActivityForResult().intent;
        assertEquals(FoundLostDeployActivity.class.getName(), deployIntent.getComponent().getClassName());
        FoundLostDeployActivity deploy = Robolectric.buildActivity(FoundLostDeployActivity.class, deployIntent).setup().get();
        type(deploy, R.id.subject, "拾到红色雨伞");
        type(deploy, R.id.phone, "13712345678");
        type(deploy, R.id.event_position, "图书馆门口");
        type(deploy, R.id.description, "雨伞放在图书馆前台");
        deploy.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 8 is shown as "09" in the date field.
        picker.updateDate(2016, 8, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2016-09-01", text(deploy, R.id.date));

        // One photo comes from the camera and one from the gallery, covering both result paths;
        // each fills a slot and shows its delete button.
        photoFromCamera(deploy, R.id.image_1, "hicampus/upload_image1.png");
        photoFromGallery(deploy, R.id.image_2);
        assertEquals(View.VISIBLE, deploy.findViewById(R.id.image_1_delete).getVisibility());
        assertEquals(View.VISIBLE, deploy.findViewById(R.id.image_2_delete).getVisibility());

        // A successful post finishes the deploy activity with RESULT_OK and shows a toast.
        deploy.findViewById(R.id.commit).performClick();
        waitFor("the post", deploy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(deploy).getResultCode());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        CampusServer.Request post = lastRequestTo("lostfound");
        assertEquals("POST", post.method);
        // The multipart part names are sorted so the check does not depend on the order in which
        // the parts were sent.
        assertEquals(List.of("image1", "image2"), post.files.stream().sorted().toList());
        assertEquals("found", post.body.get("categoryId"));
        assertEquals("2014010101", post.body.get("userId"));
        assertEquals("拾到红色雨伞", post.body.get("title"));
        assertEquals("13712345678", post.body.get("telephone"));
        assertEquals("图书馆门口", post.body.get("eventPosition"));
        assertEquals("2016-09-01", post.body.get("eventDate"));
        assertEquals("雨伞放在图书馆前台", post.body.get("description"));

        // Hands the deploy result back to the lost-and-found activity, which reloads the 我的 found
        // list and now finds the new post.
        shadowOf(findlost).receiveResult(deployIntent, Activity.RESULT_OK, null);
        ListView list = (ListView) findlost.findViewById(R.id.found_list);
        waitFor("the new post in my list", () -> items(list).getCount() == 1);
        layout(findlost);
        assertEquals(List.of("拾到红色雨伞"), rowTitles(list));

        list.getChildAt(0).performClick();
        FoundLostDetail detail = follow(findlost, FoundLostDetail.class);
        LinearLayout images = (LinearLayout) detail.findViewById(R.id.image_layout);
        // Two photos were sent, so two slots are VISIBLE and the third stays INVISIBLE.
        assertEquals(View.VISIBLE, images.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, images.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, images.getChildAt(2).getVisibility());
    }

    // ---- one-card ----

    @Test
    public void cardShowsBalanceAndRecordsForTodayWeekAndMonth() throws Exception {
        // Opening 一卡通 first asks for the card password in a dialog; the card id appears once
        // today's records have arrived.
        CardActivity card = openLife("一卡通", CardActivity.class);
        enterCardPassword("888888");
        waitFor("today's records", () -> "100860001".equals(text(card, R.id.card_id)));
        CampusServer.Request today = lastRequestTo("poscard/record");
        assertEquals("today", today.query.get("type"));
        assertEquals("888888", today.query.get("userPwd"));
        // The totle field holds the balance, and today's two records are listed, the first as a
        // spent-amount line.
        assertEquals("126.5", text(card, R.id.totle));
        ListView records = (ListView) card.findViewById(R.id.card_detail);
        assertEquals(2, records.getAdapter().getCount());
        layout(card);
        assertEquals("消费12.0元", text(records.getChildAt(0), R.id.card_content));

        // The week and month buttons request again with type "week" and "month", and are answered
        // with 4 and 6 records.
        card.findViewById(R.id.week).performClick();
        waitFor("the week's records", () -> records.getAdapter().getCount() == 4);
        assertEquals("week", lastRequestTo("poscard/record").query.get("type"));
        card.findViewById(R.id.month).performClick();
        waitFor("the month's records", () -> records.getAdapter().getCount() == 6);
        assertEquals("month", lastRequestTo("poscard/record").query.get("type"));
    }

    /**
     * A wrong password brings up an alert whose message view makes it the latest dialog; that is
     * what the wait checks.
     */
    @Test
    public void wrongCardPasswordSaysSoAndAsksAgain() throws Exception {
        CardActivity card = openLife("一卡通", CardActivity.class);
        enterCardPassword("000000");
        waitFor("the answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("密码错误，请重新输入", dialogMessage());
        alert.findViewById(R.id.btn_pos).performClick();

        // Confirming the alert brings up a new password dialog, and the right password then loads
        // the records as usual.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.edit_passwd));
        enterCardPassword("888888");
        waitFor("today's records", () -> "100860001".equals(text(card, R.id.card_id)));
    }

    // ---- repair requests ----

    @Test
    public void repairRequestUploadsThePhotoAndSendsItsPath() throws Exception {
        // The form's fields go into the add request's body; picUrl1 is the server path of the
        // uploaded photo, and the unused second slot is sent as an empty string.
        MaintenanceInputActivity repair = openRepairWithPhoto();
        CampusServer.Request add = submitRepair(repair);
        assertEquals("宿舍门锁坏了", add.body.get("title"));
        assertEquals("2", add.body.get("type"));
        assertEquals("学生公寓1号楼305", add.body.get("address"));
        assertEquals("13800000001", add.body.get("tel"));
        assertTrue(add.body.get("picUrl1"), add.body.get("picUrl1").startsWith("uploads/"));
        assertEquals("", add.body.get("picUrl2"));
        // The success dialog comes after the request, so it is waited for separately.
        waitFor("the answer", () -> "报修申请提交成功".equals(dialogMessage()));
    }

    @Test
    public void deletedRepairPhotoIsNotSent() throws Exception {
        MaintenanceInputActivity repair = openRepairWithPhoto();
        // Deleting the uploaded photo before submitting sends picUrl1 empty, the same as a slot
        // never filled.
        repair.findViewById(R.id.pic1_delete_btn).performClick();
        assertEquals("", submitRepair(repair).body.get("picUrl1"));
        waitFor("the answer", () -> "报修申请提交成功".equals(dialogMessage()));
    }

    /**
     * 我的 opens a web page activity with contentType 60, and its WebView loads a URL ending in
     * type=60.
     */
    @Test
    public void mineOpensTheRepairListPage() throws Exception {
        startAppAs("2014010101", "123456", "student");
        MaintenanceInputActivity repair = Robolectric.buildActivity(MaintenanceInputActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaintenanceInputActivity.class)).setup().get();
        repair.findViewById(R.id.mine_btn).performClick();
        InteractiveWebViewActivity page = follow(repair, InteractiveWebViewActivity.class);
        assertEquals(60, page.getIntent().getIntExtra("contentType", -1));
        WebView web = (WebView) page.findViewById(R.id.bridge_webview);
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("type=60"));
    }

    // ---- helpers ----

    /** Opens the repair form as student 2014010101, picks 门窗维修 and adds an uploaded photo in slot 1. */
    private static MaintenanceInputActivity openRepairWithPhoto() throws Exception {
        // The student must be logged in before the form is built, and the commit button stays
        // disabled until the repair types arrive, which makes it the sign that the form is ready.
        startAppAs("2014010101", "123456", "student");
        MaintenanceInputActivity repair = Robolectric.buildActivity(MaintenanceInputActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaintenanceInputActivity.class)).setup().get();
        waitFor("the repair types", () -> repair.findViewById(R.id.commit_btn).isEnabled());

        repair.findViewById(R.id.type_btn).performClick();
        PopupWindow popup = latestPopup();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.list_view);
        assertEquals(5, types.getAdapter().getCount());
        // The popup list is not laid out, so the row view comes from the adapter and the click is
        // delivered with position 1 and id 1; that row is 门窗维修, later sent as type "2".
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        assertEquals("门窗维修", text(repair, R.id.type_text));

        // Choosing the gallery starts ACTION_PICK on the external image store and is answered with
        // a content Uri; the activity then starts a crop, and answering the crop starts the upload
        // behind the latest dialog.
        repair.findViewById(R.id.pic1_image).performClick();
        sheetItem("从相册中选取").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(repair).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(repair).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answerCrop(repair);
        Dialog uploading = ShadowDialog.getLatestDialog();
        // The upload dialog closes once the server answers; the request carries a single file part
        // named "pic", and the slot then shows its delete button.
        waitFor("the upload's answer", () -> !uploading.isShowing());
        assertEquals(List.of("pic"), lastRequestTo("mobile/user/image/upload").files);
        assertEquals(View.VISIBLE, repair.findViewById(R.id.pic1_delete_btn).getVisibility());
        return repair;
    }

    /** Fills the repair form, submits it, confirms and returns the request sent. */
    private static CampusServer.Request submitRepair(MaintenanceInputActivity repair) throws InterruptedException {
        // The five text fields are filled; the commit click brings up a confirmation dialog whose
        // positive button sends the request, which waitForRequestTo returns.
        type(repair, R.id.title_edit, "宿舍门锁坏了");
        type(repair, R.id.description_edit, "门锁无法锁上");
        type(repair, R.id.address_edit, "学生公寓1号楼305");
        type(repair, R.id.time_edit, "工作日晚上");
        type(repair, R.id.tel_edit, "13800000001");
        repair.findViewById(R.id.commit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        return waitForRequestTo("rest/biz/maintenance/add");
    }

    /**
     * Switches MainActivity to tab 1, lays out the grid so its children exist, taps the icon of
     * the cell whose title equals cell, and returns the activity that tap starts, which must be of
     * the expected class.
     */
    private static <T extends Activity> T openLife(String cell, Class<T> expected) throws InterruptedException {
        MainActivity main = startAppAs("2014010101", "123456", "student");
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        layout(main);
        assertEquals("生活", tabs.getCurrentTabTag());
        GridView grid = (GridView) main.findViewById(R.id.function_module);
        View icon = null;
        // Every child is checked, so if two cells had the same title the later one would be
        // tapped; if none matches, the assertion below fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (cell.equals(text(child, R.id.function_title))) {
                icon = child.findViewById(R.id.function_icon);
            }
        }
        assertNotNull("no cell " + cell, icon);
        icon.performClick();
        return follow(main, expected);
    }

    /**
     * Opening 失物招领 lands on the 招领 tab.
     */
    private static FindlostActivity openFindlost() throws InterruptedException {
        FindlostActivity findlost = openLife("失物招领", FindlostActivity.class);
        FragmentTabHost tabs = (FragmentTabHost) findlost.findViewById(android.R.id.tabhost);
        assertEquals("招领", tabs.getCurrentTabTag());
        return findlost;
    }

    /** Switches the found list to 全部 and waits for its first page. */
    private static ListView showAll(FindlostActivity findlost) throws InterruptedException {
        // The 我的 load must have been requested before 全部 is clicked, so the 全部 answer is the last
        // one and is the one that fills the 20 rows.
        ListView list = (ListView) findlost.findViewById(R.id.found_list);
        waitFor("mine list", () -> !requestsTo("lostfound/get").isEmpty());
        findlost.findViewById(R.id.all).performClick();
        waitFor("all list", () -> items(list).getCount() == 20);
        layout(findlost);
        return list;
    }

    /**
     * The list has a footer, so its adapter is a HeaderViewListAdapter; the wrapped adapter counts
     * data rows only (for example 20, where the outer one also counts the footer). A list with no
     * header or footer views would fail the cast.
     */
    private static ListAdapter items(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Reads only the children currently laid out, so it lists the visible rows, not the whole
     * adapter; children with no title view, such as the footer, are skipped.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Runs pending main-looper work, then measures and lays out the window's decor view at its
     * current size with EXACTLY specs, so lists create the child views that getChildAt returns.
     */
    private static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
    }

    /**
     * Fills and confirms whichever dialog was shown last, so it must be called while the password
     * dialog is the latest one.
     */
    private static void enterCardPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_passwd)).setText(password);
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    /**
     * Taps a photo slot, takes a photo and crops it. The platform hands the camera a content Uri of the
     * media provider for the file:// output the app names, so the camera writes the app's file.
     */
    private static void photoFromCamera(Activity activity, int slot, String file) throws Exception {
        // Registered before the tap, so the lookup made when the camera intent is started finds
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.findViewById(slot).performClick();
        sheetItem("拍照").performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera never runs, so the file is written at the given external storage path before
        // the result is delivered with no data.
        writePng(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), file)));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        answerCrop(activity);
    }

    /** Taps a photo slot and picks from the gallery, which crops and writes "output" itself. */
    private static void photoFromGallery(Activity activity, int slot) throws Exception {
        activity.findViewById(slot).performClick();
        sheetItem("从相册中选取").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The image is written to the file named by the pick intent's "output" extra before the
        // result comes back.
        writePng(pick.getParcelableExtra("output"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
    }

    /** Answers the crop screen the activity started, writing the cropped photo where it asked. */
    private static void answerCrop(Activity activity) throws Exception {
        // The crop intent is the next one started after the photo result; the result Intent
        // carries no data, and the photo exists only in the file written at "output".
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writePng(crop.getParcelableExtra("output"));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /**
     * Makes the parent directories if needed, then writes a 200 by 150 RGB PNG; ImageIO.write
     * returns false when no writer fits, which fails the assertion.
     */
    private static void writePng(Uri uri) throws Exception {
        File file = new File(uri.getPath());
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", file));
    }
}
