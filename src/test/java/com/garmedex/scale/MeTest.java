/*
 * Exercises the Me tab in MainActivity and the screens it leads to: tool rows, shop, About with
 * version check and download, the update prompt at start, feedback and cache clearing. Real view
 * animations are turned on before each test, and the backend version is put back to 1.0 after it,
 * because some tests raise it to make an update available. Helpers find a row in the Me list by
 * its SetItem text, build that row's view and click it, and read the next started intent. Tests
 * clear recorded starts before the action under test so only its intent is read.
 */
package com.garmedex.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.SetItem;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.widget.CustomConfirmDialog;
import com.garmedex.scale.widget.CustomThreeBtnDialog;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The Me tab, its tool rows and shop, About with updates, the update prompt at start, feedback. */
@RunWith(AppRunner.class)
public class MeTest extends AppTest {

    /**
     * View animations run only while their view is drawn, as on a device: the empty feed's endless logo
     * animation then stops once the Me tab hides the feed, instead of keeping the main looper busy for ever.
     */
    @Before
    public void realAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void restore() throws Exception {
        // Restores the version for later tests; 1.1 and 1.2 are set here only to make an update
        // available.
        backend().setVersion("1.0");
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextScreen(Activity activity) {
        Intent intent = next(activity);
        // Returns null when nothing was started or the intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The Me tab's list, once the server's tool rows are in. */
    private static ListView meTab(MainActivity main) {
        click(main, R.id.ibMe);
        // The Me tab's content is the fragment tagged "setting", whose root view is the list.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("setting").getView().findViewById(R.id.root);
        // The tool rows come from the server, so this waits for one of them; starts recorded until
        // then are cleared so nextScreen sees only the tapped row's.
        waitUntil(() -> row(list, "称重提醒") >= 0);
        shadowOf(main).clearNextStartedActivities();
        return list;
    }

    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not SetItem are skipped; -1 means no row has this text, and tap then
            // fails inside getView.
            if (item instanceof SetItem && ((SetItem) item).getText().equals(text)) return i;
        }
        return -1;
    }

    private static void tap(ListView list, String text) {
        // The row view is built fresh from the adapter, so it can be clicked without the list
        // being laid out.
        View view = list.getAdapter().getView(row(list, text), null, list);
        assertTrue(view.findViewById(R.id.rlItem).performClick());
    }

    @Test
    public void meTabShowsTheAccountRefreshesAndOpensTheToolRows() throws Exception {
        String[] account = login();
        MainActivity main = launch(MainActivity.class);
        ListView list = meTab(main);
        assertEquals("账号：" + account[0], text(main, R.id.tvUsername));
        assertEquals("Tester", text(main, R.id.tvName));

        // The nickname changes on the backend only; the pull-to-refresh below must fetch it for
        // tvName to change.
        backend().users.get(UserInfoMrg.getInstance().getLoginInfo().getUUID()).nickname = "Renamed";
        ((com.garmedex.scale.widget.RTPullListView) list).goLoading();
        waitUntil(() -> text(main, R.id.tvName).equals("Renamed"));

        tap(list, "称重提醒");
        assertEquals(ScaleAlarmActivity.class.getName(), nextScreen(main));
        tap(list, "胎儿体重计算器");
        assertEquals(FetusWeightCounterActivity.class.getName(), nextScreen(main));
        tap(list, "称重提示音");
        assertEquals(WeighSoundTipActivity.class.getName(), nextScreen(main));
        tap(list, "孕期知识"); // a web tool: its page, on the server, in the browser
        Intent browser = next(main);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("孕期知识", browser.getStringExtra("title"));
        // Requests the tool's page to check that the URL it was given is served with status 200.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(browser.getStringExtra("url")).openConnection();
        assertEquals(200, page.getResponseCode());
        tap(list, "关于Famille");
        assertEquals(AboutActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void shopOpensInTheBrowserWithTheLogin() throws Exception {
        login();
        MainActivity main = launch(MainActivity.class);
        tap(meTab(main), "凡美商城");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next(main)).setup().get();
        String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        // The shop is opened with the current login's UUID and token appended to its address.
        assertEquals("http://www.shop.example/index/shop?&UUID=" + UserInfoMrg.getInstance().getLoginInfo().getUUID()
                + "&token=" + UserInfoMrg.getInstance().getLoginInfo().getToken(), url);
    }

    @Test
    public void aboutShowsANewVersionAndDownloadsAndInstallsIt() throws Exception {
        login();
        backend().setVersion("1.1");
        AboutActivity about = launch(AboutActivity.class);
        assertEquals("凡美母婴秤 1.0", text(about, R.id.tvLogo));
        waitUntil(() -> about.findViewById(R.id.tvNewVersion).getVisibility() == View.VISIBLE);

        click(about, R.id.rlCheckVersion);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomConfirmDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新版本：凡美母婴秤 1.1", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        // Cleared before the positive button so the only recorded start is the install intent.
        shadowOf(about).clearNextStartedActivities();
        dialog.findViewById(R.id.btPositive).performClick();
        waitUntil(() -> shadowOf(about).peekNextStartedActivity() != null);

        Intent install = next(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded package must match the stub server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/famille_scale.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void aboutWithTheNewestVersionShowsNoBadgeAndSaysSo() throws Exception {
        login();
        AboutActivity about = launch(AboutActivity.class);
        // A click while the screen's own background check is loading is ignored: click until one is taken.
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()) || !about.findViewById(R.id.rlCheckVersion).performClick());
        assertEquals(View.GONE, about.findViewById(R.id.tvNewVersion).getVisibility());
    }

    /** Each button of the prompt at start goes on to the heartbeat, seen here by its answer to an expired login. */
    @Test
    public void updatePromptAtStartGoesOnToTheHeartbeatAfterEachButton() throws Exception {
        backend().setVersion("1.2");
        // Each button runs with a fresh login and a fresh MainActivity, since the previous one
        // finishes.
        for (int button : new int[] { R.id.btPositive, R.id.btCancel, R.id.btNegative }) {
            login();
            MainActivity main = launch(MainActivity.class);
            click(main, R.id.ibMe);
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomThreeBtnDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals("新版本：悦家母婴秤 1.2", ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
            // Logging out on the backend makes the heartbeat that follows the prompt see an
            // expired login and go to LoginActivity.
            call("service", "User_Logout.logout");
            shadowOf(main).clearNextStartedActivities();

            prompt.findViewById(button).performClick();
            waitUntil(() -> main.isFinishing());
            boolean toLogin = false;
            // Drains every recorded start, since other screens may be started before
            // LoginActivity.
            for (Intent started; (started = next(main)) != null; ) {
                toLogin |= started.getComponent() != null && started.getComponent().getClassName().equals(LoginActivity.class.getName());
            }
            assertTrue(toLogin);
            // Only btNegative turns the "check_version" setting off; the other two leave it true.
            assertEquals(button != R.id.btNegative, AppInfoMrg.get(main, "check_version", true));
        }
    }

    @Test
    public void feedbackIsSentWithTheDeviceLines() throws Exception {
        login();
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.etContent)).setText("Scale is great");
        click(feedback, R.id.btRight);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        List<Reply> replies = new FeedbackAgent(feedback).getDefaultConversation().getReplyList();
        String sent = replies.get(replies.size() - 1).content;
        // The sent text is the typed content followed by "___"-separated lines, with the UUID line
        // last.
        assertTrue(sent, sent.startsWith("Scale is great___应用版本：Famille 1.0___设备型号："));
        assertTrue(sent, sent.endsWith("___UUID：" + UserInfoMrg.getInstance().getLoginInfo().getUUID()));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        login();
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        // The reply count before the click proves that nothing was added.
        int before = new FeedbackAgent(feedback).getDefaultConversation().getReplyList().size();
        click(feedback, R.id.btRight);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(before, new FeedbackAgent(feedback).getDefaultConversation().getReplyList().size());
    }

    @Test
    public void aboutRatesShowsTheLicenceAndClearsThePictureCache() throws Exception {
        login();
        AboutActivity about = launch(AboutActivity.class);
        shadowOf(about).clearNextStartedActivities();
        click(about, R.id.rlToScore);
        assertEquals("market://details?id=com.garmedex.scale", next(about).getDataString());
        click(about, R.id.rllicense);
        assertEquals("http://www.babyscale.example/privacy-policy.html", next(about).getStringExtra("url"));

        File picture = new File(FileUtil.PIC_CACHE, "picture.jpg");
        picture.getParentFile().mkdirs();
        // A one-byte file stands in for a cached picture so clearing the cache has something to
        // delete.
        Files.write(picture.toPath(), new byte[] { 1 });
        click(about, R.id.rlClearCache);
        assertFalse(picture.exists());
        assertEquals("删除缓存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadNoticesShowTheirCountOnTheMeTab() throws Exception {
        login();
        // Set before launch so the tab's badge reads 3 when it is first shown.
        UserInfoMrg.getInstance().getLoginInfo().setNot_read_notice_num(3);
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.ibMe);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvCount).getVisibility());
        assertEquals("3", text(main, R.id.tvCount));
    }

    /** The update prompt at start outlasts a pause of the screen (the scanner opened at the first launch, say). */
    @Test
    public void updatePromptAtStartStaysWhenTheScreenPauses() throws Exception {
        backend().setVersion("1.2");
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.ibMe);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomThreeBtnDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // A pause and resume, as when another screen briefly covers MainActivity, must not dismiss
        // the prompt.
        controller.pause().resume();
        assertTrue(prompt.isShowing());
        call("service", "User_Logout.logout");
        prompt.findViewById(R.id.btCancel).performClick();
        waitUntil(() -> main.isFinishing());
    }
}
