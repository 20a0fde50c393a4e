/*
 * Checks two request rules against CampusServer. A maintenance photo must reach the upload path as
 * a POST with one multipart file part named pic, no form fields, and the logged-in user's id. An
 * ended session must send the screen to LoginActivity, both for that upload and for a JSON
 * request. The upload tests log in, open MaintenanceInputActivity and wait until commit_btn is
 * enabled. pickPhoto then plays the dialog choice, the gallery result and the crop result, writing
 * a real PNG where the crop asked for it. Toast counts taken before each action show that no
 * failure toast follows.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvoro.hicampus.activity.LoginActivity;
import com.welvoro.hicampus.activity.MaintenanceInputActivity;
import com.welvoro.hicampus.activity.ScoreActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import campusserver.CampusServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The request classes' rules that jobs rest on: the multipart upload the server receives, and errcode 9003. */
public class RequestTest extends AppTest {

    /**
     * The server path the photo goes to, matched by waitForRequestTo and used for no other request
     * here.
     */
    private static final String UPLOAD = "mobile/user/image/upload";

    @Test
    public void maintenancePhotoArrivesAsAMultipartFilePart() throws Exception {
        startAppAs("2014010101", "123456", "student");
        MaintenanceInputActivity screen = openMaintenanceInput();
        // Counted before the pick, so a failure toast raised by the upload would change the total.
        int toasts = ShadowToast.shownToastCount();

        pickPhoto(screen);
        CampusServer.Request upload = waitForRequestTo(UPLOAD);
        assertEquals("POST", upload.method);
        assertEquals(Collections.singletonList("pic"), upload.files);
        // An empty body means the multipart request carries only the file part and no text fields.
        assertTrue(upload.body.isEmpty());
        assertEquals("2014010101", upload.user);

        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shown for the upload is captured at once, and its closing marks that
        // the answer has been handled.
        waitFor("the upload's answer", () -> !progress.isShowing());
        assertEquals("no failure shown", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void expiredSessionOnAnUploadOpensTheLogin() throws Exception {
        startAppAs("2014010101", "123456", "student");
        MaintenanceInputActivity screen = openMaintenanceInput();
        int toasts = ShadowToast.shownToastCount();
        // Sessions end only after the screen has loaded its maintenance types, so the upload is
        // the first request to meet the expired session.
        CampusServer.endSessions();

        pickPhoto(screen);
        waitFor("the login", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // peekNextStartedActivity only looks, while getNextStartedActivity takes the intent off
        // the queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // An unchanged count shows the upload's own result handling did not also run and show a
        // toast.
        assertEquals("the upload's listener is not called", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void expiredSessionOnAJsonRequestOpensTheLogin() throws Exception {
        startAppAs("2014010101", "123456", "student");
        CampusServer.endSessions();

        // ScoreActivity sends its JSON request during setup, and by then the session has already
        // ended.
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        waitFor("the login", () -> shadowOf(score).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(score).getNextStartedActivity().getComponent().getClassName());
    }

    private static MaintenanceInputActivity openMaintenanceInput() throws InterruptedException {
        MaintenanceInputActivity screen = Robolectric.buildActivity(MaintenanceInputActivity.class).setup().get();
        View commit = screen.findViewById(R.id.commit_btn);
        // The wait label and this check treat an enabled commit_btn as the sign that the
        // maintenance types have loaded.
        waitFor("the maintenance types", commit::isEnabled);
        return screen;
    }

    /** Photo slot 1, 从相册中选取, then the gallery's and the crop's answers, the crop writing the picture. */
    private static void pickPhoto(MaintenanceInputActivity screen) throws Exception {
        screen.findViewById(R.id.pic1_image).performClick();
        // The dialog's option is found by its label in the window's view tree, because it has no
        // id to look up.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选取");
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answers with a content URI, and the screen reacts by starting a crop on it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/1")));

        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop's output extra names the file the screen will read. No crop app runs here, so
        // the test writes a 200x150 PNG there itself before answering.
        Uri output = crop.getParcelableExtra("output");
        assertTrue(ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath())));
        // The result intent is empty, so the screen must read the picture from the output file.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view \"" + text + "\"", view);
        view.performClick();
    }

    /**
     * A depth-first walk that returns the first TextView whose characters equal the text exactly,
     * or null when none does; contentEquals compares styled CharSequence text by its characters.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
