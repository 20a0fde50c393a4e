/*
 * Drives the app's account screens under Robolectric against a test server. Each test starts at
 * the start screen and acts through real views and buttons. It then checks what the app saved in
 * shared preferences, which requests reached the server, and which toasts, dialogs and screens
 * followed. Screens are opened by following the intents the previous screen queued. Server work
 * runs asynchronously, so results are awaited with waitFor and waitForRequestTo rather than read
 * at once; the helpers at the end wrap recurring steps such as starting home logged in.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvoro.hicampus.activity.EditPhoneActivity;
import com.welvoro.hicampus.activity.LoginActivity;
import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.activity.RegisterActivity;
import com.welvoro.hicampus.activity.StartActivity;
import com.welvoro.hicampus.activity.WebViewActivity;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.SharedPreferencesManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Log in, auto-login, log out, register, profile and a session the server ends. */
public class AccountTest extends AppTest {

    /**
     * Expected labels of the study grid in adapter order: the logged-in student gets three modules
     * ahead of the last cell, while a logged-out home shows that last cell alone.
     */
    private static final List<String> GRID_2014010101 = Arrays.asList("早操", "成绩单", "课程表", "模块添加");
    private static final List<String> GRID_LOGGED_OUT = Arrays.asList("模块添加");

    /**
     * Read directly, so tests check what the app persisted rather than what screens show.
     */
    private final SharedPreferencesManager prefs = AppUtils.getSharedPreferencesManager();

    @Test
    public void loginFromTitleButtonSavesUserBindsDeviceAndFillsGrid() throws Exception {
        ActivityController<MainActivity> home = home();
        LoginActivity login = openLogin(home);
        // The captcha is read off the screen, since the form is checked against what it displays.
        fillLogin(login, R.id.student, "2014010101", "123456", captchaOf(login));
        click(login, R.id.login);
        // Login finishes its activity only after the server answers, hence the wait.
        waitFor("login", login::isFinishing);

        assertTrue(prefs.hasLogined());
        assertEquals("2014010101", prefs.getUserId());
        assertEquals("student", prefs.getUserType());
        assertEquals("score,studentcourseschedule,morningexercise,studentlostandfound,studentonecard", prefs.getPermissions());
        // The bind request pairs the app user id with the push user id held in AppUtils.mBdUserId,
        // which must be set by then.
        CampusServer.Request bind = waitForRequestTo("rest/device/user/bind");
        assertEquals("2014010101", bind.body.get("appUserId"));
        assertNotNull(AppUtils.mBdUserId);
        assertEquals(AppUtils.mBdUserId, bind.body.get("userId"));

        // Restarting and resuming home makes it show the grid for the permissions now saved.
        home.restart().resume();
        assertEquals(GRID_2014010101, studyGrid(home.get()));
    }

    @Test
    public void wrongCaptchaGivesItsMessageAndSendsNoLogin() throws Exception {
        LoginActivity login = openLogin(home());
        // Appending a digit gives five digits, which never match the four-digit captcha, so the
        // check fails before any network work. The toast is the app's own message, no progress
        // dialog shows and no login request is sent.
        fillLogin(login, R.id.student, "2014010101", "123456", captchaOf(login) + "0");
        click(login, R.id.login);

        assertEquals(login.getString(R.string.msg_captcha_error), ShadowToast.getTextOfLatestToast());
        // Either no dialog was ever created or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertTrue(requestsTo("mobile/user/login").isEmpty());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        LoginActivity login = openLogin(home());
        fillLogin(login, R.id.student, "2014010101", "000000", captchaOf(login));
        click(login, R.id.login);

        // The toast text comes from the server's reply, so it arrives later.
        waitFor("the error toast", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs.hasLogined());
    }

    @Test
    public void autoLoginAtStartAndLeavingHomeLogsOutKeepingTheUser() throws Exception {
        // homeAs saves the id, password and type before start, so the home screen logs in by
        // itself.
        ActivityController<MainActivity> home = homeAs("2014010101", "123456", "student");
        assertEquals("score,studentcourseschedule,morningexercise,studentlostandfound,studentonecard", prefs.getPermissions());
        assertEquals(GRID_2014010101, studyGrid(home.get()));
        assertEquals("2014010101", waitForRequestTo("rest/device/user/bind").body.get("appUserId"));

        // Back followed by destroy is the path for leaving the app. It sends a logout and clears
        // the logged-in flag, but keeps the id and password for the next auto-login.
        home.get().onBackPressed();
        home.pause().stop().destroy();
        assertFalse(prefs.hasLogined());
        assertEquals("2014010101", prefs.getUserId());
        assertEquals("123456", prefs.getPassword());
        assertEquals("2014010101", waitForRequestTo("mobile/user/logout").body.get("userId"));
    }

    @Test
    public void logoutFromTitleIconDialog() throws Exception {
        MainActivity main = homeAs("2014010101", "123456", "student").get();
        // A picture at the avatar's file lets the test see that logout deletes it.
        File avatar = new File(main.getExternalFilesDir(null), "head_photo.png");
        writePicture(avatar);
        main.findViewById(R.id.left_button).performClick();
        // btn_pos is the positive button of the confirmation dialog that the title icon opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();

        assertFalse(avatar.exists());
        assertEquals("2014010101", waitForRequestTo("mobile/user/logout").body.get("userId"));
        assertFalse(prefs.hasLogined());
        // Unlike leaving by back, an explicit logout also clears the saved id.
        assertEquals("", prefs.getUserId());
        assertEquals(GRID_LOGGED_OUT, studyGrid(main));
    }

    @Test
    public void logoutFromMineTab() throws Exception {
        MainActivity main = homeAs("2014010101", "123456", "student").get();
        Fragment mine = openMine(main);
        File avatar = new File(main.getExternalFilesDir(null), "head_photo.png");
        writePicture(avatar);
        mine.getView().findViewById(R.id.left_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();

        assertFalse(avatar.exists());
        assertEquals("2014010101", waitForRequestTo("mobile/user/logout").body.get("userId"));
        assertFalse(prefs.hasLogined());
        assertEquals("", prefs.getUserId());
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Logging out from the Mine tab switches to the study tab, whose view may be created
        // later, hence the wait.
        assertEquals("学习", tabs.getCurrentTabTag());
        waitFor("the study grid", () -> main.getSupportFragmentManager().findFragmentByTag("学习").getView() != null);
        assertEquals(GRID_LOGGED_OUT, studyGrid(main));
    }

    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        LoginActivity login = openLogin(home());
        RegisterActivity register = openRegister(login);
        fillRegister(register, "2014019999");
        // fillRegister has already asked for the SMS code; that request carries the phone as a
        // query parameter.
        assertEquals("13912345678", waitForRequestTo("mobile/user/checkcode").query.get("mobile"));
        click(register, R.id.register);
        waitFor("the register answer", () -> "恭喜您，注册成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the register screen to close", register::isFinishing);
        // The app checks that the id is free before it sends the registration itself.
        assertEquals("2014019999", waitForRequestTo("mobile/user/existstatus").query.get("userId"));
        CampusServer.Request sent = waitForRequestTo("mobile/user/register");
        assertEquals("654321", sent.body.get("password"));
        assertEquals("13912345678", sent.body.get("mobile"));

        // The login screen still sits under the closed register screen, so it is reused to log in
        // with the new account.
        fillLogin(login, R.id.student, "2014019999", "654321", captchaOf(login));
        click(login, R.id.login);
        waitFor("login", login::isFinishing);
        assertEquals("2014019999", prefs.getUserId());
    }

    @Test
    public void registerRefusesAnIdThatExists() throws Exception {
        RegisterActivity register = openRegister(openLogin(home()));
        // The server already knows this id, since other tests log in with it.
        fillRegister(register, "2014010102");
        click(register, R.id.register);

        waitFor("the refusal", () -> "该用户已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requestsTo("mobile/user/register").isEmpty());
    }

    @Test
    public void registerRefusesACodeSentToAnotherPhone() throws Exception {
        RegisterActivity register = openRegister(openLogin(home()));
        fillRegister(register, "2014019999");
        // Changing the phone after the code was sent makes the app reject the code locally, before
        // it asks whether the id exists.
        type(register, R.id.phone, "13912345679");
        click(register, R.id.register);

        assertEquals("输入的验证码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsTo("mobile/user/existstatus").isEmpty());
    }

    @Test
    public void registerAgreementLinkOpensWebViewOfType0() throws Exception {
        RegisterActivity register = openRegister(openLogin(home()));
        click(register, R.id.license_agreement);
        // Peeking leaves the intent queued, so it can be inspected here and still be followed
        // next.
        Intent next = shadowOf(register).peekNextStartedActivity();
        WebViewActivity web = follow(register, WebViewActivity.class);
        // contentType 0 is the value that opens the service agreement page, as the title checked
        // next shows.
        assertEquals(0, next.getIntExtra("contentType", -1));
        assertEquals("服务协议", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void profileShowsTheUsersDetails() throws Exception {
        Fragment mine = openMine(homeAs("2014010101", "123456", "student").get());
        View view = mine.getView();
        // Details come from the server's detail request, so the first field is awaited before the
        // rest are read.
        waitFor("the details", () -> "张三".equals(text(view, R.id.name)));
        assertEquals("信息工程学院", text(view, R.id.academy));
        assertEquals("2014010101", text(view, R.id.student_id));
        assertEquals("计算机1401班", text(view, R.id.clazz));
        assertEquals("计算机科学与技术", text(view, R.id.professional));
        assertEquals("13800000001", text(view, R.id.phone));
        assertEquals("学号", text(view, R.id.id_text));
        assertEquals("2014010101", waitForRequestTo("mobile/user/detail").query.get("userId"));
    }

    @Test
    public void avatarFromCameraIsCroppedUploadedAndShown() throws Exception {
        // The test media provider's scanned field holds the file path the test writes the camera
        // picture to and later expects as the crop input.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity main = homeAs("2014010102", "123456", "student").get();
        Fragment mine = openMine(main);
        waitFor("the details", () -> "李四".equals(text(mine.getView(), R.id.name)));
        mine.getView().findViewById(R.id.head_photo).performClick();
        // Item 0 of the action sheet starts the camera, while item 1 (used in the gallery test)
        // starts a picker.
        sheetItem(0).performClick();

        ShadowActivity.IntentForResult camera = startedFor(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // The test plays the camera: it writes a picture where the app expects it and returns OK,
        // after which the app asks to crop that same file.
        writePicture(new File(media.scanned));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = startedFor(main, "com.android.camera.action.CROP");
        assertEquals(media.scanned, crop.intent.getData().getPath());
        // The cropped picture is written where the crop intent's output points, and then its OK
        // result completes the flow.
        writePicture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertAvatarUploadedAndShown(mine);
    }

    @Test
    public void avatarFromGalleryIsUploadedAndShown() throws Exception {
        MainActivity main = homeAs("2014010102", "123456", "student").get();
        Fragment mine = openMine(main);
        waitFor("the details", () -> "李四".equals(text(mine.getView(), R.id.name)));
        mine.getView().findViewById(R.id.head_photo).performClick();
        sheetItem(1).performClick();

        ShadowActivity.IntentForResult pick = startedFor(main, "android.intent.action.PICK");
        // The pick asks the picker to crop and write into EXTRA_OUTPUT itself, so one result is
        // enough.
        assertEquals("true", pick.intent.getStringExtra("crop"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        writePicture(new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertAvatarUploadedAndShown(mine);
    }

    @Test
    public void editPhoneUpdatesTheProfile() throws Exception {
        MainActivity main = homeAs("2014010101", "123456", "student").get();
        Fragment mine = openMine(main);
        waitFor("the details", () -> "13800000001".equals(text(mine.getView(), R.id.phone)));
        mine.getView().findViewById(R.id.edit).performClick();

        // The edit button starts the phone screen for a result; that screen is built from the same
        // intent, so it gets the same extras.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditPhoneActivity.class.getName(), request.intent.getComponent().getClassName());
        EditPhoneActivity edit = Robolectric.buildActivity(EditPhoneActivity.class, request.intent).setup().get();
        type(edit, R.id.phone, "17712345678");
        click(edit, R.id.save);
        waitFor("the update", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        CampusServer.Request update = waitForRequestTo("mobile/user/mobile/update");
        assertEquals("2014010101", update.body.get("userId"));
        assertEquals("17712345678", update.body.get("mobile"));

        // Delivering that result to home makes the Mine tab reload the profile, and no data is
        // needed with it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor("the new number", () -> "17712345678".equals(text(mine.getView(), R.id.phone)));
    }

    @Test
    public void turningTheHomeScreenKeepsTheUserLoggedIn() throws Exception {
        ActivityController<MainActivity> home = homeAs("2014010101", "123456", "student");
        // Recreating, as on rotation, destroys and rebuilds home; this must not count as leaving,
        // so the user stays logged in.
        home.recreate();
        assertTrue(prefs.hasLogined());
        // settle lets pending work run, so a late logout request would show up before the check.
        settle();
        assertTrue(requestsTo("mobile/user/logout").isEmpty());
    }

    @Test
    public void sessionEndedByServerOpensLogin() throws Exception {
        MainActivity main = homeAs("2014010101", "123456", "student").get();
        // The server now rejects the saved session, so opening the Mine tab makes the detail
        // request fail and the app turn to the login screen.
        CampusServer.endSessions();
        openMine(main);

        waitFor("the login screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // At least one detail request reached the server with no user attached.
        assertTrue(requestsTo("mobile/user/detail").stream().anyMatch(r -> r.user == null));
        follow(main, LoginActivity.class);
    }

    // ---- helpers ----

    /** The app's start (as AppTest.startApp), keeping the home screen's controller. */
    private static ActivityController<MainActivity> home() {
        // Marking the first start as done makes the start screen go straight to home, as asserted
        // next.
        AppUtils.getSharedPreferencesManager().setFirstStart(false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** The app's start with a saved user (as AppTest.startAppAs), keeping the home screen's controller. */
    private ActivityController<MainActivity> homeAs(String id, String password, String type) throws InterruptedException {
        prefs.saveUserId(id);
        prefs.savePassword(password);
        prefs.saveUserType(type);
        ActivityController<MainActivity> home = home();
        // Waits until auto-login has saved the logged-in state.
        waitFor("auto-login", prefs::hasLogined);
        return home;
    }

    /** The title button of the logged-out home screen opens the login, which covers home. */
    private static LoginActivity openLogin(ActivityController<MainActivity> home) {
        home.get().findViewById(R.id.left_button).performClick();
        LoginActivity login = follow(home.get(), LoginActivity.class);
        // Pausing and stopping home puts it in the state it has while the login screen covers it.
        home.pause().stop();
        return login;
    }

    private static String captchaOf(LoginActivity login) {
        String captcha = ((TextView) login.findViewById(R.id.captcha_text)).getText().toString();
        // The on-screen captcha must be four digits; the assertion message shows the actual text.
        assertTrue(captcha, captcha.matches("\\d{4}"));
        return captcha;
    }

    private static void fillLogin(LoginActivity login, int userType, String id, String password, String captcha) {
        // userType is the id of the view clicked to pick the account kind, such as R.id.student.
        login.findViewById(userType).performClick();
        type(login, R.id.user_id, id);
        type(login, R.id.passwd, password);
        type(login, R.id.captcha, captcha);
    }

    private static RegisterActivity openRegister(LoginActivity login) {
        click(login, R.id.phone_register);
        return follow(login, RegisterActivity.class);
    }

    /** Asks the SMS code for a phone and fills the form with it (the app keeps the code the server sends). */
    private static void fillRegister(RegisterActivity register, String id) throws InterruptedException {
        type(register, R.id.phone, "13912345678");
        click(register, R.id.get_validate_code);
        // Polls the activity's private mValidateCode until the code from the server's reply has
        // been stored there.
        waitFor("the SMS code", () -> !"".equals(ReflectionHelpers.getField(register, "mValidateCode")));
        type(register, R.id.user_id, id);
        type(register, R.id.passwd, "654321");
        type(register, R.id.validate_code, ReflectionHelpers.getField(register, "mValidateCode"));
        register.findViewById(R.id.agreement).performClick();
    }

    private static Fragment openMine(MainActivity main) throws InterruptedException {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Tab 3, the fourth tab, is Mine; its fragment view appears asynchronously, hence the
        // wait.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        waitFor("the 我的 tab", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("我的");
            return f != null && f.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag("我的");
    }

    /** The names of the 学习 grid's cells, as its adapter draws them. */
    private static List<String> studyGrid(MainActivity main) {
        Fragment study = main.getSupportFragmentManager().findFragmentByTag("学习");
        GridView grid = (GridView) study.getView().findViewById(R.id.function_module);
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each cell is built through the adapter without a recycled view and its title is
            // read, so the list matches what the grid draws.
            names.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.function_title)).getText().toString());
        }
        return names;
    }

    /** An item of the action sheet that is showing, counted from 0. */
    private static View sheetItem(int index) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The children of lLayout_content are the rows that ActionSheetDialog.addSheetItem adds,
        // so index 0 is the row its listener numbers 1.
        return ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildAt(index);
    }

    private static ShadowActivity.IntentForResult startedFor(MainActivity main, String action) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("nothing started for " + action, started);
        assertEquals(action, started.intent.getAction());
        return started;
    }

    private static void writePicture(File file) throws Exception {
        // Writes a 100x100 RGB PNG; ImageIO.write returns false when it has no writer for the
        // format, so that case fails the test too.
        assertTrue(ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", file));
    }

    private void assertAvatarUploadedAndShown(Fragment mine) throws InterruptedException {
        // The upload is a POST with one file part named upload_image and the user id in the body.
        CampusServer.Request upload = waitForRequestTo("mobile/user/userpic");
        assertEquals("POST", upload.method);
        assertEquals(Arrays.asList("upload_image"), upload.files);
        assertEquals("2014010102", upload.body.get("userId"));
        // The app then saves the avatar's new address, which begins with uploads/, and loads it,
        // so a request to that address reaches the server.
        waitFor("the new avatar's address", () -> prefs.getProfileImage().startsWith("uploads/"));
        String url = prefs.getProfileImage();
        ImageView head = (ImageView) mine.getView().findViewById(R.id.head_photo);
        waitFor("the avatar drawn", () -> head.getDrawable() != null);
        assertFalse(requestsTo(url).isEmpty());
        waitFor("the success dialog", () -> "头像更新成功".equals(dialogMessage()));
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
    }
}
