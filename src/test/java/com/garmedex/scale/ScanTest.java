/*
 * Robolectric tests for binding a scale to the logged-in user: by a QR code held up to the
 * scanner's camera, by a picture from the album or the camera, and by an invitation code, plus the
 * messages shown when each input is wrong. Helpers here are shared with ScalesTest: bindScale(),
 * main(), me(), myScales() and the drawing switch. Screens opened for a result are built with
 * opened(), which also checks the request code, and closed with close(), which destroys them and
 * hands their result back to their opener. Robolectric does neither by itself, so every scan or
 * pick is followed by close() before the backend is checked.
 */
package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.qrcode.camera.CameraManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import camera.QrCamera;
import media.Gallery;

/** Binding a scale by its QR code, from the camera and from a picture; binding with an invitation code. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pictures
public class ScanTest extends AppTest {
    /**
     * Windows are drawn and animations run only where drawn, as on a phone: the Home tab's empty-feed tip bounces
     * for ever, and Robolectric's frames, each a step of its clock, would never let the main looper go idle.
     */
    static void drawnAnimations(boolean on) {
        // Both switches are global in Robolectric, which is why asBefore() turns them off again.
        ShadowView.setUseRealDrawTraversals(on);
        ShadowView.setUseRealViewAnimations(on);
    }

    @Before
    public void drawn() {
        drawnAnimations(true);
    }

    @After
    public void asBefore() { // Robolectric keeps these for the next tests
        drawnAnimations(false);
    }

    static String me() {
        // The id of whoever is logged in now; it changes with each login().
        return UserInfoMrg.getInstance().getLoginInfo().getUUID();
    }

    static int myScales() {
        // Counts the devices the backend holds for the logged-in user; the second argument is
        // passed as null.
        return backend().groups.devicesOf(me(), null).size();
    }

    /** Binds the scale to a new group of the logged-in user, as the scan does. */
    static void bindScale(String udid) throws Exception {
        // Each step needs the previous one's answer: a fresh group number, then the group created
        // under it with password 1234, then the scale bound to that group's id.
        String num = call("service", "Group_Number.CreateGroupNum").getString("group_num");
        String id = call("service", "Group.CreateGroup", "group_num", num, "group_pwd", "1234", "group_name", "家").getString("group_id");
        call("service", "Device_User.BindUserAndGroupIds", "UDID", udid, "group_ids", id);
    }

    /** The main screen on the Me tab, where scales are bound (the Home tab's tip is not drawn there). */
    static MainActivity main() {
        MainActivity main = launch(MainActivity.class);
        // Switching to the Me tab keeps the main screen off the Home tab, whose bouncing tip would
        // keep the looper busy.
        click(main, R.id.ibMe);
        return main;
    }

    /** Starts the next screen of this type opened for a result, checking the request code. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult next;
        do {
            // Drains the activity's queue of for-result starts, skipping other screens, so skipped
            // ones are lost to later calls.
            next = shadowOf(from).getNextStartedActivityForResult();
        } while (!next.intent.getComponent().getClassName().equals(type.getName()));
        // A wrong request code fails here, since the opener tells its results apart by that code.
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup();
    }

    /** The scanner with its preview surface created (it opens the camera then). */
    static ScanQrcodeActivity scanner(ActivityController<ScanQrcodeActivity> controller) {
        QrCamera.createSurface((SurfaceView) controller.get().findViewById(R.id.preview_view));
        return controller.get();
    }

    /** Holds a QR code holding text up to the scanner's camera until the scanner closes. */
    static void scan(ActivityController<ScanQrcodeActivity> controller, String text) {
        scanner(controller);
        // Each poll shows the code to the camera again and stops once the scanner finishes;
        // CameraManager must already hold the opened camera, which is why scanner() comes first.
        waitUntil(() -> {
            QrCamera.show(CameraManager.get().getCamera(), text);
            return controller.get().isFinishing();
        });
    }

    /** The finished screen goes away; its result goes back to the activity that opened it. */
    static void close(ActivityController<? extends Activity> controller, Activity to) {
        Activity done = controller.get();
        // Only a screen that has finished itself may be closed.
        assertTrue(done.isFinishing());
        controller.pause().stop().destroy();
        // The screen is stopped and destroyed first, then the opener gets the request intent,
        // result code and result data the screen set.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** A picture file of the given bitmap. */
    static String picture(Bitmap bitmap) throws Exception {
        // Written to the app's cache directory so the app can read it by path; PNG keeps the QR
        // code's edges exact.
        File file = File.createTempFile("pick", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    /** Picks a picture in the album that the scanner's album button opens. */
    static void pickPicture(ScanQrcodeActivity scan, String path) {
        click(scan, R.id.ibAlbum);
        // The album button starts AlbumActivity for request code 2; the test answers that request
        // itself with RESULT_OK and the file path in the url extra, so the album screen is never
        // built.
        ShadowActivity.IntentForResult album = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(2, album.requestCode);
        shadowOf(scan).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("url", path));
    }

    @Test
    public void bindByCameraCreatesGroup() throws Exception {
        login();
        MainActivity main = main(); // the first launch opens the scanner
        // Request code 1 marks the scanner's result for the main screen.
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        scan(scan, "FAMI-1101");
        close(scan, main);
        waitUntil(() -> myScales() == 1);
        // The scan creates one group for the new user and binds the scale to it, and the local
        // login info counts the scale too.
        assertEquals(1, backend().groups.groupsOf(me()).size());
        assertEquals(1, UserInfoMrg.getInstance().getLoginInfo().getScaleNum());
        click(main, R.id.ibDevice); // the device tab shows the new scale
        waitUntil(() -> ScalesTest.find("设置备注") != null);
        // a new profile is completed first
        assertEquals(EditScaleInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindByPicture() throws Exception {
        login();
        MainActivity main = main();
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        // A 640 pixel QR code holding FAMI-1102 is saved as a file and picked, without using the
        // camera.
        pickPicture(scanner(scan), picture(BitmapUtil.createQRImage("FAMI-1102", 640)));
        // The scanner closes itself once the picked picture is decoded and accepted.
        waitUntil(() -> scan.get().isFinishing());
        close(scan, main);
        waitUntil(() -> myScales() == 1);
    }

    @Test
    public void bindByPhotoTaken() throws Exception {
        login();
        MainActivity main = main();
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        String code = picture(BitmapUtil.createQRImage("FAMI-1102", 640));
        Gallery.install(code);
        click(scanner(scan), R.id.ibAlbum);
        // This time the album is built as a real screen, opened with request code 2.
        ActivityController<AlbumActivity> album = opened(scan.get(), AlbumActivity.class, 2);
        ((GridView) album.get().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Tapping the first grid item starts the camera for a result, naming the file to write in
        // EXTRA_OUTPUT.
        ShadowActivity.IntentForResult camera = shadowOf(album.get()).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File(code).toPath(), new File(photo.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING); // the camera takes the code
        // The photo goes to the output file, so the result carries only RESULT_OK and no data.
        shadowOf(album.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The album's result goes to the scanner, which then decodes the photo and finishes.
        close(album, scan.get());
        waitUntil(() -> scan.get().isFinishing());
        close(scan, main);
        waitUntil(() -> myScales() == 1);
    }

    @Test
    public void scanChecks() throws Exception {
        login();
        MainActivity main = main();
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        scan(scan, "FAMI-1104"); // a photo frame's code
        close(scan, main);
        // This rejection shows only after the scanner has closed, on the main screen, so it is
        // waited for.
        waitUntil(() -> "您扫描的设备不是凡美母婴秤".equals(ShadowToast.getTextOfLatestToast()));

        // Built without an intent and with no opener, so it is destroyed directly instead of
        // closed.
        scan = Robolectric.buildActivity(ScanQrcodeActivity.class).setup();
        scan(scan, "http://example.com/");
        // A code that is no udid is turned down by the scanner itself, with the toast already
        // shown after scanning.
        assertEquals("扫描的不是凡美母婴秤的二维码！", ShadowToast.getTextOfLatestToast());
        scan.pause().stop().destroy();

        scan = Robolectric.buildActivity(ScanQrcodeActivity.class).setup();
        // An all white 200 by 200 picture holds no QR code, so decoding fails, the scanner stays
        // open and nothing is bound.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pickPicture(scanner(scan), picture(blank));
        assertEquals(main.getString(R.string.scan_qrcode_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.get().isFinishing());
        scan.pause().stop().destroy();
        assertEquals(0, myScales());
    }

    /** An invitation to the scale FAMI-1103 made by its owner: FAMISCALE and the token. */
    static String invitation(String type) throws Exception {
        bindScale("FAMI-1103");
        // The struct names the owner by UUID, the scale by UDID and the owner's first group; the
        // type decides what the code grants.
        JSONObject struct = new JSONObject().put("nickname", "Owner").put("UUID", me()).put("UDID", "FAMI-1103")
                .put("group_ids", backend().groups.groupsOf(me()).get(0).id + "");
        // Share.SetInfo answers with a token, and the code is that token after the FAMISCALE
        // prefix.
        return "FAMISCALE" + call("service", "Share.SetInfo", "type", type, "type_struct", struct.toString()).getString("token");
    }

    @Test
    public void bindByInvitationCode() throws Exception {
        login();
        String code = invitation("scale_info");
        // Taken before the second login so it still holds the inviting user's id.
        String owner = me();
        login();
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setText(code);
        MainActivity main = main();
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        // The key button is not visible from the start, so it is waited for.
        waitUntil(() -> scanner(scan).findViewById(R.id.btKey).getVisibility() == android.view.View.VISIBLE);
        click(scan.get(), R.id.btKey);
        // The bind screen is opened for request code 0.
        ActivityController<BindDeviceActivity> bind = opened(scan.get(), BindDeviceActivity.class, 0);
        assertEquals(code, text(bind.get(), R.id.etKey)); // pasted from the clipboard
        click(bind.get(), R.id.btConfirm);
        waitUntil(() -> bind.get().isFinishing());
        // Results go back in order: the bind screen's to the scanner, then the scanner's to the
        // main screen.
        close(bind, scan.get());
        close(scan, main);
        waitUntil(() -> myScales() == 1);
        // the owner's family group is joined
        assertTrue(backend().groups.groupsOf(owner).get(0).members.contains(me()));
    }

    @Test
    public void invitationCodeChecks() throws Exception {
        login();
        String groupCode = invitation("group_info");
        BindDeviceActivity bind = launch(BindDeviceActivity.class);
        TextView key = (TextView) bind.findViewById(R.id.etKey);
        // performClick reports that no click handler ran while the field is empty.
        assertFalse(bind.findViewById(R.id.btConfirm).performClick()); // nothing to send yet

        key.setText("abc");
        click(bind, R.id.btConfirm);
        // This code is refused right away: its toast is asserted without waiting.
        assertEquals("您输入的邀请码不合法！", ShadowToast.getTextOfLatestToast());

        key.setText("FAMISCALEnosuchtoken");
        click(bind, R.id.btConfirm);
        // A well-formed code with an unknown token is refused by the backend, so that toast is
        // waited for.
        waitUntil(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));

        key.setText(groupCode);
        click(bind, R.id.btConfirm);
        // A token made for group_info instead of scale_info passes as a code but fails to bind,
        // and the screen stays open.
        waitUntil(() -> "绑定出错了，请稍候再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());
    }

    @Test
    public void albumFileThatIsNoPictureFails() throws Exception {
        login();
        ActivityController<ScanQrcodeActivity> scan = Robolectric.buildActivity(ScanQrcodeActivity.class).setup();
        File file = File.createTempFile("pick", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        // Bytes that are no image make decoding fail the same way a blank picture does.
        out.write("not a picture".getBytes());
        out.close();
        pickPicture(scanner(scan), file.getPath());
        assertEquals(scan.get().getString(R.string.scan_qrcode_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.get().isFinishing());
        scan.pause().stop().destroy();
    }

    /** A pregnancy profile's scale bound with a group made on the group page: its confirmation opens the pregnancy weighing. */
    @Test
    public void bindingWithANewGroupOpensTheWeighingOfTheProfile() throws Exception {
        WeighBase.pregnant(); // type 1, with the scale FAMI-0001
        MainActivity main = main();
        ActivityController<ScanQrcodeActivity> scan = opened(main, ScanQrcodeActivity.class, 1);
        scan(scan, "FAMI-0002");
        close(scan, main);
        // Scanning FAMI-0002 adds a second scale next to the profile's own, hence two.
        waitUntil(() -> myScales() == 2);

        // The main screen's window popup is shown first so its add-group button exists to click.
        main.window.showView();
        assertTrue(main.window.windowView.findViewById(R.id.ibAddGroup).performClick());
        ActivityController<AddGroupActivity> add = opened(main, AddGroupActivity.class, 0);
        click(add.get(), R.id.llCreate);
        // The group number is filled in from the backend; one character in tvNum3 shows that it
        // has arrived.
        waitUntil(() -> text(add.get(), R.id.tvNum3).length() == 1);
        ((TextView) add.get().findViewById(R.id.etPw)).setText("4321");
        click(add.get(), R.id.btCreate);
        waitUntil(() -> add.get().isFinishing());
        close(add, main);
        Dialog done = AccountTest.dialogWith("创建家庭群成功");
        // Earlier starts are cleared so the next started activity can only come from the dialog's
        // confirm button.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(done.findViewById(R.id.btPositive).performClick());
        assertEquals(WeighActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
