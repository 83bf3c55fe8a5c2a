/*
 * Robolectric tests of the scale screens, run against the test backend through login(),
 * bindScale() and call(). Most tests start from details(), which logs in, binds FAMI-1103, opens
 * the main screen on the Me tab and taps the scale's entry to build DeviceDetailActivity. They
 * then act through find(), tap() and confirm() and check both the views and backend().groups.
 * Views are looked up across every window, so popups and dialogs count too, and each step that
 * posts work is followed by idling or advancing the main looper. The static home field carries the
 * main screen from details() to the tests that switch its tabs.
 */
package com.garmedex.scale;

import static com.garmedex.scale.ScanTest.bindScale;
import static com.garmedex.scale.ScanTest.main;
import static com.garmedex.scale.ScanTest.me;
import static com.garmedex.scale.ScanTest.myScales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.qrcode.act.QrContextShowActivity;
import com.garmedex.scale.tools.UrlFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import scale.FamiScale;

/** My scales and a scale's details, unbind, invite, the device tab, the scan service, the QR text page. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalesTest extends AppTest {
    /**
     * Turned on before each test and off again in asBefore(), using ScanTest's switch, so the
     * shown views are drawn and animate as on a phone.
     */
    @Before
    public void drawn() {
        ScanTest.drawnAnimations(true);
    }

    @After
    public void asBefore() {
        ScanTest.drawnAnimations(false);
    }

    /** The shown view holding this text, in any window. */
    static View find(String text) {
        // WindowManagerGlobal keeps one root view per window in its private mViews list, so
        // reading it by reflection reaches dialogs and popups as well as activities; the first
        // root holding the text wins, and null means no window shows it.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            View v = byText(root, text, true);
            if (v != null) return v;
        }
        return null;
    }

    /** A while later, taps what shows this text (the view or the nearest parent that takes taps). */
    static void tap(String text) {
        // Waits first so delayed steps, such as a popup appearing, have run before the text is
        // looked up.
        later(1000);
        View v = find(text);
        assertTrue("no " + text, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue(v.performClick());
        // Runs what the click posted to the main looper, so the next screen state is in place when
        // tap() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (delayed steps of the screens). */
    static void later(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due
        // within it, so delayed steps run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Confirms the latest dialog, with this text typed in first when it has a field. */
    static void confirm(String typed) {
        // Only the newest dialog is used, so the dialog to confirm must be the last one opened;
        // null skips the etContent field for dialogs that only ask yes or no.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (typed != null) ((TextView) dialog.findViewById(R.id.etContent)).setText(typed);
        assertTrue(dialog.findViewById(R.id.btPositive).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of this type that the app opened. */
    static Intent opened(Class<? extends Activity> type) {
        Intent intent;
        // Started activities are queued; this drains the queue, dropping screens of other types,
        // until one of the wanted type comes up, so each call consumes what it skips.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    static <T extends Activity> T started(Class<T> type) {
        // Builds the screen from the very intent the app sent, so its extras reach it, and runs it
        // through setup() so it is resumed and shown.
        return Robolectric.buildActivity(type, opened(type)).setup().get();
    }

    static String decode(Bitmap bitmap) throws Exception {
        // getPixels copies the bitmap row by row, with a stride equal to its width, into one ARGB
        // int per pixel; a 640 by 640 code gives 409600 ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The hybrid binarizer turns luminance into black and white before QRCodeReader looks for
        // the code; when none is found the reader throws, so the test fails instead of comparing
        // text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The main screen that details() opened. */
    static MainActivity home;

    /** A new user with the scale FAMI-1103 opens its details from the Me tab. */
    static DeviceDetailActivity details() throws Exception {
        // Order matters: the user must be logged in before the scale is bound to them, and bound
        // before main() so the Me tab lists it.
        login();
        bindScale("FAMI-1103");
        home = main();
        // The entry appears only after the Me tab's list loads, so it is waited for rather than
        // tapped at once.
        waitUntil(() -> find("凡美母婴秤") != null);
        tap("凡美母婴秤");
        // Tapping the entry only asks for the details screen; started() takes that intent and
        // builds the activity.
        return started(DeviceDetailActivity.class);
    }

    @Test
    public void detailsShowQrCodeEnlargedAndSaved() throws Exception {
        DeviceDetailActivity details = details();
        ImageView qr = (ImageView) details.findViewById(R.id.ivQrCode);
        // The QR code on the details screen must carry the scale's udid itself, as decoded from
        // the drawn bitmap.
        assertEquals("FAMI-1103", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        click(details, R.id.ivQrCode);
        ImagePagerActivity big = started(ImagePagerActivity.class);
        View image = big.findViewById(R.id.image);
        assertEquals("FAMI-1103", decode(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()));
        // Only a down event is sent, at 10,10 inside the image; with no up event following,
        // letting a second pass turns it into a long press that brings up the save option.
        image.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        later(1000); // a long press
        tap("保存到手机");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功！"));
    }

    @Test
    public void renameScale() throws Exception {
        DeviceDetailActivity details = details();
        click(details, R.id.btSetName);
        confirm("卧室的秤");
        assertEquals("卧室的秤", text(details, R.id.btSetName));
        // The backend stores the name per user in the device's users map, keyed by the user's id;
        // the user's first device is the only one bound here.
        waitUntil(() -> "卧室的秤".equals(backend().groups.devicesOf(me(), null).get(0).users.get(me())));
        waitUntil(() -> find("卧室的秤") != null); // the Me tab's list follows
        click(home, R.id.ibDevice);
        // The device tab is the fragment tagged device, so its own view is searched for the new
        // name.
        waitUntil(() -> byText(home.getSupportFragmentManager().findFragmentByTag("device").getView(), "卧室的秤", true) != null); // and the device tab
    }

    @Test
    public void unbindScale() throws Exception {
        DeviceDetailActivity details = details();
        click(details, R.id.ibMore);
        tap("解绑设备");
        // The dialog's message must match exactly before it is confirmed.
        assertEquals("解绑母婴秤，并重置该秤为未被任何人绑定时的状态？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        confirm(null);
        // A successful unbind closes the details screen; failedUnbindKeepsTheDetails covers the
        // failing case.
        waitUntil(details::isFinishing);
        assertEquals(0, myScales());
        waitUntil(() -> find("凡美母婴秤") == null); // gone from the Me tab
        click(home, R.id.ibDevice);
        waitUntil(() -> find("还没有绑定设备") != null); // and from the device tab
    }

    @Test
    public void inviteBySmsAndWeChat() throws Exception {
        DeviceDetailActivity details = details();
        click(details, R.id.ibMore);
        tap("邀请家人来关注您的体重信息");
        // Each poll lets 310 ms pass, so the popup's delayed appearance completes before the
        // sharing choices are looked for.
        waitUntil(() -> { later(310); return find("短信邀请") != null; });
        tap("短信邀请");
        // The SMS choice hands off to a messaging app by an ACTION_SENDTO intent carrying the text
        // in sms_body.
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains(UrlFormat.share_url));
        // the link's token gives the scale to whoever enters it
        String token = body.substring(body.indexOf(UrlFormat.share_url) + UrlFormat.share_url.length());
        // Everything after share_url up to the end of the body is taken as the token, so the body
        // must end with it; asking the backend about that token must return info naming FAMI-1103.
        assertTrue(call("service", "Share.GetInfoByToken", "token", token).toString().contains("FAMI-1103"));

        click(details, R.id.ibMore);
        tap("邀请家人来关注您的体重信息"); // the link is kept
        tap("微信邀请");
        // Choosing WeChat must close the sharing choices.
        assertTrue(find("微信邀请") == null);
    }

    @Test
    public void deviceTab() throws Exception {
        login();
        bindScale("FAMI-1103");
        MainActivity main = main();
        click(main, R.id.ibDevice);
        waitUntil(() -> find("设置备注") != null);
        // The device tab's weigh button starts WeightScaleActivity; opened() fails if it was never
        // started.
        tap("去秤重");
        opened(WeightScaleActivity.class);

        tap("设置备注");
        confirm("客厅的秤");
        // The new note shows on the device tab straight after confirming, before the backend is
        // checked.
        assertTrue(find("客厅的秤") != null);
        waitUntil(() -> "客厅的秤".equals(backend().groups.devicesOf(me(), null).get(0).users.get(me())));
        click(main, R.id.ibMe);
        waitUntil(() -> find("客厅的秤") != null); // the Me tab follows
        click(main, R.id.ibDevice);

        // The device tab's view holds the current device card, so its more button is clicked
        // there.
        View card = main.getSupportFragmentManager().findFragmentByTag("device").getView();
        assertTrue(card.findViewById(R.id.ibMore).performClick());
        tap("删除设备");
        // The first tap chooses delete in the menu, the second confirms it in the dialog that
        // follows.
        tap("删除");
        // The empty-state text shows at once, while the backend's removal is waited for.
        assertTrue(find("还没有绑定设备") != null);
        waitUntil(() -> myScales() == 0);
        click(main, R.id.ibMe);
        waitUntil(() -> find("客厅的秤") == null);
    }

    @Test
    public void scanServiceLogsScales() {
        FamiScale.install(true);
        FamiScale.stand(70f);
        // Created and started with flags 0 and start id 1, as the system would after startService.
        Robolectric.buildService(BlueToothService.class, new Intent(RuntimeEnvironment.getApplication(), BlueToothService.class))
                .create().startCommand(0, 1);
        // Lets one FamiScale.INTERVAL pass so the scan has time to report what it found.
        later(FamiScale.INTERVAL);
        boolean logged = false;
        // Any one item under the bluethooth tag with exactly this message is enough; |= keeps
        // logged true once a match is seen.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bluethooth")) logged |= item.msg.equals("蓝牙数据:FAMI-SCALE");
        assertTrue(logged);
    }

    @Test
    public void qrTextPage() {
        String url = backend().url() + "scale/share/scale?token=x";
        // The page is built straight from an intent carrying the qrcontext extra, without going
        // through the scanner.
        QrContextShowActivity page = Robolectric.buildActivity(QrContextShowActivity.class,
                new Intent().putExtra("qrcontext", url)).setup().get();
        // The WebView must have been asked to load the URL exactly as given.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.qrcontextWebView)).getLastLoadedUrl());
        click(page, R.id.button_back);
        assertTrue(page.isFinishing());
    }

    @Test
    public void deviceTabSwipesThroughEightDevices() throws Exception {
        login();
        // All eight udids go into one group made with QuickCreateGroup, so the device tab has
        // eight cards.
        int group = call("service", "Group.QuickCreateGroup").getInt("group_id");
        String[] udids = { "FAMI-1104", "FAMI-0001", "FAMI-0003", "FAMI-0004", "FAMI-0005", "FAMI-1101", "FAMI-1102", "FAMI-1103" };
        for (String udid : udids) call("service", "Device_User.BindUserAndGroupIds", "UDID", udid, "group_ids", "" + group);
        MainActivity main = main();
        click(main, R.id.ibDevice);
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("device").getView().findViewById(R.id.viewPager);
        // Cards appear only once the devices are loaded, so the adapter may be null or short at
        // first.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 8);
        for (int i = 1; i < 8; i++) { // one page at a time, as swipes go
            pager.setCurrentItem(i);
            // One second between pages lets each page change settle before the next.
            later(1000);
        }
        assertEquals(7, pager.getCurrentItem());
        for (String udid : udids) call("service", "Device_User.UnBindDeviceAndGroup", "UDID", udid); // ScanTest binds FAMI-1101 and FAMI-1102 anew
    }

    @Test
    public void scanServiceStopsScanningWhenDestroyed() {
        FamiScale.install(true);
        ServiceController<BlueToothService> service = Robolectric.buildService(BlueToothService.class,
                new Intent(RuntimeEnvironment.getApplication(), BlueToothService.class)).create().startCommand(0, 1);
        // Starting the service registers the service itself as the adapter's LE scan callback;
        // destroying it must remove that registration.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(service.get()));
        service.destroy();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(service.get()));
    }

    @Test
    public void failedUnbindKeepsTheDetails() throws Exception {
        DeviceDetailActivity details = details();
        call("service", "Device_User.UnBindDeviceAndGroup", "UDID", "FAMI-1103"); // unbound meanwhile, from another phone
        click(details, R.id.ibMore);
        tap("解绑设备");
        confirm(null);
        // The backend refuses the unbind, and the app reports that in a toast.
        waitUntil(() -> "您没有绑定该设备".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the details screen stays open.
        assertFalse(details.isFinishing());
    }
}
