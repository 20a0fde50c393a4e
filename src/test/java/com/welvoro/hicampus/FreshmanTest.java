/*
 * Exercises the freshman side of 数字迎新 against the server replacement. Each test logs a freshman in
 * by admission ticket and passes the welcome screen into the hub through openHub. It then walks
 * one path: the hub's buttons, the three-step information form, the online steps for a dormitory
 * bed or spares, or the on-site step with its place and route. Screens are built from the intent
 * the previous screen started. An ActivityController is kept where a later CLEAR_TOP intent must
 * reach the same instance through newIntent. Checks mostly read the server's recorded requests,
 * after waits that poll until a request is recorded and the progress dialog has closed.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvoro.hicampus.activity.CampusInfoActivity;
import com.welvoro.hicampus.activity.FreshmanBaseInfoActivity;
import com.welvoro.hicampus.activity.FreshmanEducationInfoActivity;
import com.welvoro.hicampus.activity.FreshmanFamilyInfoActivity;
import com.welvoro.hicampus.activity.FreshmanMainActivity;
import com.welvoro.hicampus.activity.FreshmanOnlineRegisterActivity;
import com.welvoro.hicampus.activity.FreshmanRoomDetailActivity;
import com.welvoro.hicampus.activity.FreshmanRoomsActivity;
import com.welvoro.hicampus.activity.FreshmanRouteActivity;
import com.welvoro.hicampus.activity.FreshmanSiteRegisterActivity;
import com.welvoro.hicampus.activity.FreshmanSpareActivity;
import com.welvoro.hicampus.activity.FreshmanTipsActivity;
import com.welvoro.hicampus.activity.FreshmanWelcomeActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.WebViewActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import campusserver.CampusServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FreshmanTest extends AppTest {

    @Test
    public void welcomeLeadsToTheHubWhoseButtonsOpenEachScreen() throws Exception {
        FreshmanMainActivity hub = openHub("2016100001");
        assertTrue(hub.findViewById(R.id.online_register_btn).isEnabled());
        assertTrue(hub.findViewById(R.id.site_register_btn).isEnabled());
        assertTrue(text(hub, R.id.online_register_date_text).endsWith("结束"));
        // The hub's title ends with the freshman's name after a hyphen, so the name must have come
        // from the server.
        assertTrue(text(hub, R.id.title_text).endsWith("-王小明"));

        // click returns the started intent without building the activity, so the hub stays current
        // for the next button.
        assertEquals(CampusInfoActivity.class.getName(), click(hub, R.id.campus_info_btn).getComponent().getClassName());
        Intent form = click(hub, R.id.freshman_info_btn);
        assertEquals(FreshmanBaseInfoActivity.class.getName(), form.getComponent().getClassName());
        // A form opened from the hub carries from 0, and the education step checks later that the
        // same 0 has been passed on.
        assertEquals(0, form.getIntExtra("from", -1));
        assertEquals(FreshmanOnlineRegisterActivity.class.getName(), click(hub, R.id.online_register_btn).getComponent().getClassName());
        assertEquals(FreshmanSiteRegisterActivity.class.getName(), click(hub, R.id.site_register_btn).getComponent().getClassName());
        // The web pages are all WebViewActivity, told apart only by their title and contentType
        // extras.
        assertWebPage(click(hub, R.id.register_status_btn), "注册状态", 22);
        assertWebPage(click(hub, R.id.contact_me_btn), "咨询联系", 13);
        assertEquals(FreshmanTipsActivity.class.getName(), click(hub, R.id.enrol_tips_btn).getComponent().getClassName());
    }

    @Test
    public void campusInfoAndTipsButtonsOpenTheirWebPages() throws Exception {
        FreshmanMainActivity hub = openHub("2016100001");
        hub.findViewById(R.id.campus_info_btn).performClick();
        CampusInfoActivity info = follow(hub, CampusInfoActivity.class);
        assertWebPage(click(info, R.id.campus_scenery_btn), "校园风光", 5);
        // The expected title is read from the string resource, so only the extra's link to that
        // resource is checked.
        assertWebPage(click(info, R.id.into_campus_btn), info.getString(R.string.title_into_campus), 28);

        hub.findViewById(R.id.enrol_tips_btn).performClick();
        FreshmanTipsActivity tips = follow(hub, FreshmanTipsActivity.class);
        assertWebPage(click(tips, R.id.guide_btn), "新生指南", 11);
    }

    @Test
    public void informationFormSavesItsThreeStepsAndReturnsToTheHub() throws Exception {
        FreshmanMainActivity hub = openHub("2016100002");
        hub.findViewById(R.id.freshman_info_btn).performClick();
        FreshmanBaseInfoActivity base = follow(hub, FreshmanBaseInfoActivity.class);
        // The name appears only once baseInfo/get has answered, which makes it the sign that the
        // form is loaded.
        waitFor("base info", () -> text(base, R.id.name_edit).equals("赵小红"));
        assertTrue(((RadioButton) base.findViewById(R.id.female_btn)).isChecked());
        type(base, R.id.nation_edit, "汉族");
        type(base, R.id.birthday_edit, "1998-03-04");
        type(base, R.id.political_stations_edit, "群众");
        type(base, R.id.identify_edit, "330106199803040022");
        type(base, R.id.email_edit, "zhaoxh@example.com");
        type(base, R.id.native_place_edit, "浙江宁波");
        base.findViewById(R.id.next_btn).performClick();
        // Without a photo, Next stops at the photo error even with every text field filled.
        assertEquals("请选择照片", text(base, R.id.photo_error_text));

        base.findViewById(R.id.photo_container).performClick();
        sheetItem("从相册中选取").performClick();
        Intent pick = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File photo = new File(base.getExternalFilesDir(null), "photo.png");
        // A 100×140 PNG written as photo.png in the app's external files folder is what the app is
        // expected to upload when the pick result carries no URI; the photo path sent later ends
        // with that name.
        ImageIO.write(new BufferedImage(100, 140, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(base).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // Upload success is judged by the request being recorded and the progress dialog gone; the
        // upload carries one file, under the part name "pic".
        waitFor("photo upload", () -> !requestsTo("mobile/user/image/upload").isEmpty() && !progressShowing());
        assertEquals(List.of("pic"), lastRequestTo("mobile/user/image/upload").files);

        base.findViewById(R.id.next_btn).performClick();
        // peekNextStartedActivity leaves the intent in place, so follow can still take it.
        waitFor("base info saved", () -> shadowOf(base).peekNextStartedActivity() != null);
        CampusServer.Request add = lastRequestTo("rest/biz/freshmen/baseInfo/add");
        assertEquals("2016100002", add.body.get("admissionTicketId"));
        // With the female button checked as loaded, gender is sent as "2".
        assertEquals("2", add.body.get("gender"));
        assertEquals("330106199803040022", add.body.get("identifyId"));
        // The photo value is the path the upload returned, under uploads/ and ending with the
        // file's name.
        assertTrue(add.body.get("photo").startsWith("uploads/") && add.body.get("photo").endsWith("photo.png"));

        FreshmanFamilyInfoActivity family = follow(base, FreshmanFamilyInfoActivity.class);
        waitFor("family info", () -> !requestsTo("rest/biz/freshmen/familyInfo/get").isEmpty() && !progressShowing());
        int[] familyFields = {R.id.family_contact_edit, R.id.family_tel_edit, R.id.family_mobile_edit, R.id.family_address_edit,
                R.id.domicile_place_edit, R.id.working_unit_name_edit, R.id.working_unit_address_edit, R.id.working_unit_tel_edit,
                R.id.job_edit};
        for (int id : familyFields) {
            // Each field gets "填写" plus its resource id, so all are non-empty; the post code gets
            // a real six-digit value and is the only one checked.
            type(family, id, "填写" + id);
        }
        type(family, R.id.post_code_edit, "315000");
        family.findViewById(R.id.next_btn).performClick();
        waitFor("family info saved", () -> shadowOf(family).peekNextStartedActivity() != null);
        assertEquals("315000", lastRequestTo("rest/biz/freshmen/familyInfo/add").body.get("postCode"));

        FreshmanEducationInfoActivity education = follow(family, FreshmanEducationInfoActivity.class);
        // The from value 0 that the hub gave the form still arrives at the third step.
        assertEquals(0, education.getIntent().getIntExtra("from", -1));
        waitFor("education history", () -> !requestsTo("rest/biz/freshmen/educationHistory/get").isEmpty() && !progressShowing());
        type(education, R.id.middle_school_start_date_edit, "2010-09-01");
        type(education, R.id.middle_school_end_date_edit, "2013-07-01");
        type(education, R.id.high_school_start_date_edit, "2013-09-01");
        type(education, R.id.high_school_end_date_edit, "2016-06-10");
        int[] texts = {R.id.middle_school_name_edit, R.id.middle_school_referee_edit, R.id.middle_school_tel_edit,
                R.id.middle_school_leader_info_edit, R.id.high_school_name_edit, R.id.high_school_referee_edit,
                R.id.high_school_tel_edit, R.id.high_school_leader_info_edit};
        for (int id : texts) {
            type(education, id, "填写" + id);
        }
        education.findViewById(R.id.complete_btn).performClick();
        waitFor("education saved", () -> "登记信息提交成功".equals(dialogMessage()));
        // Dates typed as yyyy-MM-dd are sent with a midnight time, so 2013-09-01 becomes
        // "2013-09-01 00:00:00".
        assertEquals("2013-09-01 00:00:00", lastRequestTo("rest/biz/freshmen/educationHistory/add").body.get("highSchoolStartDate"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent back = shadowOf(education).getNextStartedActivity();
        assertEquals(FreshmanMainActivity.class.getName(), back.getComponent().getClassName());
        // The last step's OK returns to the existing hub with CLEAR_TOP.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aFormThatFailedToLoadStillAsksForAPhotoAndAnUncroppedPickIsCropped() throws Exception {
        FreshmanMainActivity hub = openHub("2016100002");
        // failNext is armed before the tap so that the form's own load is the request that fails.
        CampusServer.failNext("rest/biz/freshmen/baseInfo/get");
        hub.findViewById(R.id.freshman_info_btn).performClick();
        FreshmanBaseInfoActivity base = follow(hub, FreshmanBaseInfoActivity.class);
        waitFor("the failed load", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        int[] fields = {R.id.name_edit, R.id.nation_edit, R.id.birthday_edit, R.id.political_stations_edit, R.id.native_place_edit};
        for (int id : fields) {
            type(base, id, "填写");
        }
        type(base, R.id.identify_edit, "330106199803040022");
        type(base, R.id.email_edit, "zhaoxh@example.com");
        base.findViewById(R.id.next_btn).performClick();
        assertEquals("请选择照片", text(base, R.id.photo_error_text));

        base.findViewById(R.id.photo_container).performClick();
        sheetItem("从相册中选取").performClick();
        Intent pick = shadowOf(base).getNextStartedActivity();
        Uri picked = Uri.fromFile(new File(base.getExternalFilesDir(null), "picked.png"));
        // The picked file is never written; only the URI in the result matters, and a result with
        // a URI makes the app start a crop of that URI.
        shadowOf(base).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(base).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
    }

    @Test
    public void unchangedStepsAreNotSavedAndAFieldLeftEmptyShowsItsErrorUnderIt() throws Exception {
        FreshmanMainActivity hub = openHub("2016100001");
        hub.findViewById(R.id.freshman_info_btn).performClick();
        FreshmanBaseInfoActivity base = follow(hub, FreshmanBaseInfoActivity.class);
        waitFor("base info", () -> text(base, R.id.name_edit).equals("王小明"));
        // Ticket 2016100001's steps load already filled, so Next on base and family moves on
        // without saving.
        base.findViewById(R.id.next_btn).performClick();
        FreshmanFamilyInfoActivity family = follow(base, FreshmanFamilyInfoActivity.class);
        waitFor("family info", () -> text(family, R.id.job_edit).equals("教师"));
        family.findViewById(R.id.next_btn).performClick();
        FreshmanEducationInfoActivity education = follow(family, FreshmanEducationInfoActivity.class);
        waitFor("education history", () -> text(education, R.id.high_school_start_date_edit).equals("2013-09-01"));

        type(education, R.id.high_school_start_date_edit, "");
        // Clearing just the start date must show only its error, mark only that field selected,
        // and start nothing.
        education.findViewById(R.id.complete_btn).performClick();
        TextView startError = (TextView) education.findViewById(R.id.high_school_start_date_error_text);
        assertEquals(View.VISIBLE, startError.getVisibility());
        assertEquals("请输入高中起始日期", startError.getText().toString());
        assertEquals(View.GONE, education.findViewById(R.id.high_school_end_date_error_text).getVisibility());
        assertTrue(education.findViewById(R.id.high_school_start_date_edit).isSelected());
        assertFalse(education.findViewById(R.id.high_school_end_date_edit).isSelected());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(education).peekNextStartedActivity());
        // No request to any freshmen path ending in /add shows that the two unchanged steps before
        // this one were not saved either.
        assertTrue(CampusServer.requests().stream().noneMatch(r -> r.path.startsWith("rest/biz/freshmen/") && r.path.endsWith("/add")));
    }

    @Test
    public void onlineRegistrationShowsStepsAndABookedRoomCompletesItsStep() throws Exception {
        // The controller is kept so that the intent the booking returns can be delivered to this
        // same instance with newIntent.
        ActivityController<FreshmanOnlineRegisterActivity> controller = openOnline("2016100001");
        FreshmanOnlineRegisterActivity online = controller.get();
        assertEquals("信息工程学院", text(online, R.id.department_name_text));
        assertEquals("软件工程", text(online, R.id.major_name_text));
        assertEquals("软件1601班", text(online, R.id.class_name_text));
        assertEquals("2016100001", text(online, R.id.student_no_text));
        assertEquals(View.VISIBLE, online.findViewById(R.id.payment_completed_icon).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.dormitory_completed_icon).getVisibility());
        assertTrue(online.findViewById(R.id.dormitory_btn).isEnabled());

        online.findViewById(R.id.dormitory_btn).performClick();
        Intent back = bookBed(follow(online, FreshmanRoomsActivity.class), "102", "3");
        // Room 102 is sent as dormitoryId "D102", with the bed number as picked.
        assertEquals("D102", lastRequestTo("rest/biz/freshmen/domitory/booking").body.get("dormitoryId"));
        assertEquals("3", lastRequestTo("rest/biz/freshmen/domitory/booking").body.get("bedNo"));
        assertEquals(FreshmanOnlineRegisterActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.newIntent(back);
        waitFor("room step done", () -> online.findViewById(R.id.dormitory_completed_icon).getVisibility() == View.VISIBLE);
        // Once the step shows as done, its button is disabled.
        assertFalse(online.findViewById(R.id.dormitory_btn).isEnabled());
    }

    @Test
    public void aBookedBedIsNoLongerOffered() throws Exception {
        FreshmanOnlineRegisterActivity online = openOnline("2016100001").get();
        online.findViewById(R.id.dormitory_btn).performClick();
        FreshmanRoomsActivity rooms = follow(online, FreshmanRoomsActivity.class);
        bookBed(rooms, "101", "2");

        // A fresh rooms screen from the same intent reloads the beds from the server instead of
        // reusing the first screen's list.
        FreshmanRoomsActivity again = Robolectric.buildActivity(FreshmanRoomsActivity.class, rooms.getIntent()).setup().get();
        FreshmanRoomDetailActivity detail = openRoom(again, "101");
        // Of beds 1 to 4, bed 2 was booked above, which leaves 1, 3 and 4.
        assertEquals(List.of("1", "3", "4"), bedsOffered(detail));
    }

    @Test
    public void chosenSparesAreSentAndCompleteTheSparesStep() throws Exception {
        ActivityController<FreshmanOnlineRegisterActivity> controller = openOnline("2016100001");
        FreshmanOnlineRegisterActivity online = controller.get();
        online.findViewById(R.id.spare_btn).performClick();
        FreshmanSpareActivity spares = follow(online, FreshmanSpareActivity.class);
        ListView list = (ListView) spares.findViewById(R.id.list_view);
        waitFor("spares", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);

        View required = row(list, 0);
        assertEquals("被褥套装", text(required, R.id.spare_name_text));
        // The first spare's check box is disabled, so it cannot be unticked.
        assertFalse(required.findViewById(R.id.check_box).isEnabled());
        View net = row(list, 2);
        assertEquals("蚊帐", text(net, R.id.spare_name_text));
        net.findViewById(R.id.check_box).performClick();
        // row draws a new detached view each time; it is drawn again after the check, and again
        // before the plus, so the views used next come from the adapter's current state.
        net = row(list, 2);
        net.findViewById(R.id.specification_btn).performClick();
        // choose(1) takes the second entry of each picker, here 单层床 and 蓝色; one plus raises the
        // count from 1 to 2.
        choose(1);
        net.findViewById(R.id.color_btn).performClick();
        choose(1);
        net = row(list, 2);
        net.findViewById(R.id.plus_btn).performClick();
        assertEquals("单层床", text(net, R.id.specification_text));
        assertEquals("蓝色", text(net, R.id.color_text));
        assertEquals("2", text(net, R.id.count_text));

        spares.findViewById(R.id.confirm_btn).performClick();
        // The summary lists name, size, colour and count, separated by three spaces, with the
        // count followed by 件.
        assertTrue(dialogMessage().contains("蚊帐   单层床   蓝色   2件"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFor("spares sent", () -> "提交成功".equals(dialogMessage()));
        CampusServer.Request provide = lastRequestTo("rest/biz/freshmen/spare/provide");
        assertEquals("2016100001", provide.body.get("freshmenAdmissionTicketId"));
        JSONArray sentSpares = new JSONArray(provide.body.get("spares"));
        // Three spares are sent though only one was ticked; the ticked one is third, with spareId
        // 3 here and 5 for 衣架 in the next test.
        assertEquals(3, sentSpares.length());
        JSONObject netSent = sentSpares.getJSONObject(2);
        assertEquals("3", netSent.getString("spareId"));
        assertEquals(2, netSent.getInt("spareCount"));
        assertEquals("单层床", netSent.getString("specification"));
        assertEquals("蓝色", netSent.getString("color"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The OK after success starts the online registration screen again, and that intent goes
        // to the kept instance.
        controller.newIntent(shadowOf(spares).getNextStartedActivity());
        waitFor("spares step done", () -> online.findViewById(R.id.spare_completed_icon).getVisibility() == View.VISIBLE);
        assertFalse(online.findViewById(R.id.spare_btn).isEnabled());
    }

    @Test
    public void aSpareWithoutSizesOrColoursCanBeChosen() throws Exception {
        FreshmanOnlineRegisterActivity online = openOnline("2016100001").get();
        online.findViewById(R.id.spare_btn).performClick();
        FreshmanSpareActivity spares = follow(online, FreshmanSpareActivity.class);
        ListView list = (ListView) spares.findViewById(R.id.list_view);
        waitFor("spares", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals("衣架", text(row(list, 4), R.id.spare_name_text));
        row(list, 4).findViewById(R.id.check_box).performClick();
        row(list, 4).findViewById(R.id.specification_btn).performClick();
        // A spare with no sizes opens an empty picker, so the test closes it itself instead of
        // choosing.
        assertEquals(0, ((ListView) latestPopup().getContentView().findViewById(R.id.list_view)).getCount());
        latestPopup().dismiss();

        spares.findViewById(R.id.confirm_btn).performClick();
        assertTrue(dialogMessage().contains("衣架"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFor("spares sent", () -> "提交成功".equals(dialogMessage()));
        JSONArray sentSpares = new JSONArray(lastRequestTo("rest/biz/freshmen/spare/provide").body.get("spares"));
        assertEquals("5", sentSpares.getJSONObject(2).getString("spareId"));
    }

    @Test
    public void aRoomWithoutABuildingPictureShowsThePlaceholderInARecycledRow() throws Exception {
        FreshmanOnlineRegisterActivity online = openOnline("2016100001").get();
        online.findViewById(R.id.dormitory_btn).performClick();
        FreshmanRoomsActivity rooms = follow(online, FreshmanRoomsActivity.class);
        ListView list = (ListView) rooms.findViewById(R.id.list_view);
        waitFor("rooms", () -> list.getChildCount() > 0);
        View recycled = list.getChildAt(0);
        ImageView picture = (ImageView) recycled.findViewById(R.id.building_image);
        // The wait ends only once the first on-screen row shows a loaded picture instead of the
        // placeholder, so that the view to be recycled holds a real picture.
        waitFor("the building picture", () -> picture.getDrawable() != null
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_image);

        // Passing the on-screen row as convertView makes the adapter redraw room 301, which has no
        // building picture, into that same view; the placeholder must replace the old picture.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, recycled, list);
        assertEquals("301", text(recycled, R.id.room_no_text));
        assertEquals(R.drawable.default_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onSiteStepShowsItsPlaceAndTheRouteThere() throws Exception {
        FreshmanMainActivity hub = openHub("2016100001");
        hub.findViewById(R.id.site_register_btn).performClick();
        FreshmanSiteRegisterActivity site = follow(hub, FreshmanSiteRegisterActivity.class);
        waitFor("step states", () -> site.findViewById(R.id.freshman_info_completed_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, site.findViewById(R.id.payment_completed_icon).getVisibility());
        assertFalse(site.findViewById(R.id.payment_btn).isEnabled());
        assertEquals(View.GONE, site.findViewById(R.id.submit_item_completed_icon).getVisibility());
        assertTrue(site.findViewById(R.id.submit_item_btn).isEnabled());

        site.findViewById(R.id.submit_item_btn).performClick();
        waitFor("the place", () -> latestPopup() != null && latestPopup().isShowing());
        // The place is fetched with registerAddress/get, using address 3 for this step.
        assertEquals("3", lastRequestTo("rest/biz/freshmen/registerAddress/get").query.get("address"));
        View prompt = latestPopup().getContentView();
        assertEquals("请携带档案、团组织关系和照片到图书馆一楼上交物品。", text(prompt, R.id.notice_text));
        // The popup's route button opens the route screen, with the place's address and the way to
        // it.
        prompt.findViewById(R.id.route_btn).performClick();
        FreshmanRouteActivity route = follow(site, FreshmanRouteActivity.class);
        assertEquals("图书馆一楼", text(route, R.id.address_text));
        assertEquals("从南门进入，经过行政楼后左转，正前方即为图书馆。", text(route, R.id.route_text));
    }

    // ---- helpers ----

    /** Logs the freshman in, taps 数字迎新 on the 学习 tab, enters from the welcome screen and waits for the windows. */
    private static FreshmanMainActivity openHub(String freshman) throws InterruptedException {
        // Freshmen log in with their admission ticket as user id and the user type "freshmen".
        MainActivity main = startAppAs(freshman, "123456", "freshmen");
        studyCell(main, "数字迎新").findViewById(R.id.above_icon).performClick();
        FreshmanWelcomeActivity welcome = follow(main, FreshmanWelcomeActivity.class);
        welcome.findViewById(R.id.enter_btn).performClick();
        FreshmanMainActivity hub = follow(welcome, FreshmanMainActivity.class);
        // The online registration date text fills only after the registration windows load, so a
        // non-empty text marks the hub as ready.
        waitFor("registration windows", () -> text(hub, R.id.online_register_date_text).length() > 0);
        return hub;
    }

    private static ActivityController<FreshmanOnlineRegisterActivity> openOnline(String freshman) throws InterruptedException {
        FreshmanMainActivity hub = openHub(freshman);
        hub.findViewById(R.id.online_register_btn).performClick();
        // The intent is taken by hand instead of through follow so that the ActivityController
        // building it can be returned.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        ActivityController<FreshmanOnlineRegisterActivity> controller =
                Robolectric.buildActivity(FreshmanOnlineRegisterActivity.class, intent).setup();
        FreshmanOnlineRegisterActivity online = controller.get();
        // The form step's done icon marks the step states as loaded; both tickets using this
        // helper have it done.
        waitFor("step states", () -> online.findViewById(R.id.freshman_info_completed_icon).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The room → picks the bed → confirms; returns the intent the detail screen starts after 提交成功. */
    private static Intent bookBed(FreshmanRoomsActivity rooms, String roomNo, String bed) throws InterruptedException {
        FreshmanRoomDetailActivity detail = openRoom(rooms, roomNo);
        assertEquals("学生公寓1号楼", text(detail, R.id.building_name_text));
        assertEquals("点击选择床位", text(detail, R.id.selected_bed_text));
        // The bed's position in the picker, not its number, is what choose needs; bedsOffered
        // leaves the picker open for it.
        int position = bedsOffered(detail).indexOf(bed);
        choose(position);
        assertEquals("已选：床位" + bed, text(detail, R.id.selected_bed_text));
        detail.findViewById(R.id.confirm_btn).performClick();
        // The confirm dialog names the bed and warns that the choice cannot be changed afterwards.
        assertTrue(dialogMessage().contains(bed + "\n公寓选择后不能进行更改"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFor("booking", () -> "提交成功".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static FreshmanRoomDetailActivity openRoom(FreshmanRoomsActivity rooms, String roomNo) throws InterruptedException {
        ListView list = (ListView) rooms.findViewById(R.id.list_view);
        waitFor("rooms", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View room = row(list, i);
            if (roomNo.equals(text(room, R.id.room_no_text))) {
                // The tap goes to the detached row's clickable_layout, which still carries the
                // adapter's listener.
                room.findViewById(R.id.clickable_layout).performClick();
                return follow(rooms, FreshmanRoomDetailActivity.class);
            }
        }
        throw new AssertionError("room " + roomNo + " not offered");
    }

    /** Opens the bed picker and reads the beds it offers (the picker stays open). */
    private static List<String> bedsOffered(FreshmanRoomDetailActivity detail) {
        detail.findViewById(R.id.selected_bed_text).performClick();
        ListView beds = (ListView) latestPopup().getContentView().findViewById(R.id.list_view);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < beds.getAdapter().getCount(); i++) {
            offered.add(text(row(beds, i), R.id.bed_num_text));
        }
        return offered;
    }

    /** Picks an item of the open popup's list and lets the popup close itself. */
    private static void choose(int position) {
        ListView list = (ListView) latestPopup().getContentView().findViewById(R.id.list_view);
        // The position doubles as the row id; idling 300 ms of main looper time runs what the
        // popup posts after the choice.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog without a txt_msg view is taken for the progress dialog, the same case
        // for which dialogText returns null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_msg) == null;
    }

    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    private static void assertWebPage(Intent intent, String title, int contentType) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        // The default of -1 makes a missing contentType extra fail the check.
        assertEquals(contentType, intent.getIntExtra("contentType", -1));
    }
}
