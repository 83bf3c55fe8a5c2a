package com.garmedex.scale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garmedex.scale.fragment.FeedFragment;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowView;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

import media.Gallery;
import media.Microphone;

/** Main screen and feed. */
@RunWith(AppRunner.class)
public class FeedTest extends AppTest {

    /** Caches of earlier tests (feed page, groups, sounds) would show before the server answers. */
    @org.junit.Before
    public void clearCaches() {
        com.garmedex.scale.tools.FileUtil.deleteFolder(com.garmedex.scale.tools.FileUtil.ROOT_PATH, false);
    }

    /** The screen the app opened last; forgets the others. */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return i == null ? null : i.getComponent().getClassName();
    }

    static int post(String message) throws Exception {
        return call("service", "Feed.PostFeed", "message", message, "group_ids", "all", "type", "photo").getInt("feed_id");
    }

    /** The text a feed row shows as its message. */
    static String row(FeedFragment f, int i, int id) {
        View v = f.getAdapter().getView(i, null, null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchOpensScannerAndMaskOnce() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        login();
        MainActivity main = launch(MainActivity.class);
        assertEquals(ScanQrcodeActivity.class.getName(), started(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlMask).getVisibility());
        click(main, R.id.rlMask);
        assertEquals(View.GONE, main.findViewById(R.id.rlMask).getVisibility());
        MainActivity again = launch(MainActivity.class);
        assertNull(started(again));
        assertEquals(View.GONE, again.findViewById(R.id.rlMask).getVisibility());
    }

    @Test
    public void feedListsPagesAndRefreshes() throws Exception {
        login();
        for (int i = 1; i <= 11; i++) post("m" + i);
        MainActivity main = launch(MainActivity.class);
        final FeedFragment f = main.getFeedFragment();
        waitUntil(() -> f.getAdapter().getCount() == 10);
        assertEquals("m11", row(f, 0, R.id.tvMessage));
        assertEquals("体重助手", text(main, R.id.tvTitle));
        RTPullListView lv = (RTPullListView) main.findViewById(R.id.listView);
        lv.setSelection(lv.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> f.getAdapter().getCount() == 11);
        post("m12");
        click(main, R.id.ibHome);
        waitUntil(() -> "m12".equals(row(f, 0, R.id.tvMessage)));
    }

    @Test
    public void titleOpensGroupFilter() throws Exception {
        login();
        int g1 = call("service", "Group.QuickCreateGroup").getInt("group_id");
        int g2 = call("service", "Group.QuickCreateGroup").getInt("group_id");
        call("service", "Feed.PostFeed", "message", "in one", "group_ids", "" + g1);
        call("service", "Feed.PostFeed", "message", "in two", "group_ids", "" + g2);
        MainActivity main = launch(MainActivity.class); // it fetches the groups the filter lists
        final FeedFragment f = main.getFeedFragment();
        waitUntil(() -> f.getAdapter().getCount() == 2 && com.garmedex.scale.tools.JsonUtil.getCacheGroupList().size() == 2);
        click(main, R.id.tvTitle);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlFeedSelectGroup).getVisibility());
        android.widget.ListView lvGroup = (android.widget.ListView) main.findViewById(R.id.lvGroup);
        assertEquals(2, lvGroup.getAdapter().getCount());
        lvGroup.getAdapter().getView(0, null, lvGroup).findViewById(R.id.tvGroupName).performClick();
        waitUntil(() -> f.getAdapter().getCount() == 1);
        assertEquals("in one", row(f, 0, R.id.tvMessage));
    }

    /** Uploads a picture as the app does; returns its address. */
    static String upload() throws Exception {
        return upload(0xff3366cc);
    }

    /** Uploads a picture of one colour; returns its address. */
    static String upload(int color) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", "CDN.UploadFile");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(120, 90, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        Respond r = UrlFormat.post(map, bm, null);
        return new JSONObject(r.getData()).getJSONObject("data").getString("url");
    }

    static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void photoViewerSwipesAndSaves() throws Exception {
        login();
        String pics = "[{\"url\":\"" + upload() + "\",\"width\":120,\"height\":90},{\"url\":\"" + upload() + "\",\"width\":120,\"height\":90}]";
        call("service", "Feed.PostFeed", "message", "photos", "group_ids", "all", "type", "photo", "pics", pics);
        MainActivity main = launch(MainActivity.class);
        final FeedFragment f = main.getFeedFragment();
        waitUntil(() -> f.getAdapter().getCount() == 1);
        started(main);
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) f.getAdapter().getView(0, null, null).findViewById(R.id.viewPager);
        ((View) vp.getAdapter().instantiateItem(vp, 0)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImagePagerActivity viewer = org.robolectric.Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2/2", text(viewer, R.id.indicator));
        final android.widget.ImageView image = (android.widget.ImageView) viewer.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
        long t = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        byText(viewer.findViewById(R.id.root), "保存到手机", true).performClick();
        waitUntil(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("保存成功"));
    }

    /** The viewer of this many uploaded pictures. */
    static org.robolectric.android.controller.ActivityController<ImagePagerActivity> viewer(int pictures) throws Exception {
        java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
        for (int i = 0; i < pictures; i++) urls.add(upload());
        Intent intent = new Intent().putStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGE_BIG_URLS, urls);
        return org.robolectric.Robolectric.buildActivity(ImagePagerActivity.class, intent).setup();
    }

    @Test
    public void photoViewerKeepsItsPageWhenRecreated() throws Exception {
        login();
        org.robolectric.android.controller.ActivityController<ImagePagerActivity> viewer = viewer(2);
        ((android.support.v4.view.ViewPager) viewer.get().findViewById(R.id.pager)).setCurrentItem(1);
        viewer.recreate();
        assertEquals(1, ((android.support.v4.view.ViewPager) viewer.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/2", text(viewer.get(), R.id.indicator));
    }

    @Test
    public void photoViewerSavesAfterItCloses() throws Exception {
        login();
        org.robolectric.android.controller.ActivityController<ImagePagerActivity> viewer = viewer(1);
        final android.widget.ImageView image = (android.widget.ImageView) viewer.get().findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
        long t = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        byText(viewer.get().findViewById(R.id.root), "保存到手机", true).performClick();
        viewer.pause().stop().destroy();
        waitUntil(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("保存成功"));
    }

    @Test
    public void photoViewerClosedBeforeAMissingPictureFails() throws Exception {
        java.util.ArrayList<String> urls = new java.util.ArrayList<String>(java.util.Arrays.asList(backend().url() + "uploads/gone.jpg"));
        Intent intent = new Intent().putStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGE_BIG_URLS, urls);
        org.robolectric.Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().pause().stop().destroy();
        waitUntil(() -> "下载错误".equals(toast()));
    }

    @Test
    public void voiceNotePlaysAndStops() throws Exception {
        login();
        java.io.File clip = new java.io.File(com.garmedex.scale.tools.FileUtil.ROOT_PATH, "clip.amr");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.write(clip.toPath(), "#!AMR\n voice".getBytes());
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", "CDN.UploadFile");
        String url = new JSONObject(UrlFormat.post(map, null, clip.getPath()).getData()).getJSONObject("data").getString("url");
        call("service", "Feed.PostFeed", "message", "hear", "group_ids", "all", "type", "photo",
                "pics", "[{\"url\":\"" + upload() + "\"}]", "sounds", "[{\"url\":\"" + url + "\",\"time\":3}]");
        MainActivity main = launch(MainActivity.class);
        final FeedFragment f = main.getFeedFragment();
        waitUntil(() -> f.getAdapter().getCount() == 1);
        View play = f.getAdapter().getView(0, null, null).findViewById(R.id.ibPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        final java.io.File cached = new java.io.File(com.garmedex.scale.tools.FileUtil.FEED_CACHA_SOUND, url.substring(url.lastIndexOf('/') + 1));
        waitUntil(() -> cached.length() == 12);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(cached.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        waitUntil(() -> main.soundPlayer.isPlaying());
        play.performClick();
        assertFalse(main.soundPlayer.isPlaying());
    }

    /** Feeds the user has loved, as the server holds them. */
    static int loved() throws Exception {
        return call("service", "Feed_Info.GetListByLove").getJSONArray("feeds").length();
    }

    static int comments(int feed) throws Exception {
        return call("service", "Feed_Comment.GetCommentList", "feed_id", "" + feed).getJSONArray("comments").length();
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btPositive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A main screen showing the user's feeds, once loaded. */
    static MainActivity feedScreen(int count) {
        MainActivity main = launch(MainActivity.class);
        final FeedFragment f = main.getFeedFragment();
        waitUntil(() -> f.getAdapter().getCount() == count);
        return main;
    }

    @Test
    public void likeAndUnlike() throws Exception {
        login();
        post("nice");
        final FeedFragment f = feedScreen(1).getFeedFragment();
        f.getAdapter().getView(0, null, null).findViewById(R.id.btLike).performClick();
        assertTrue(f.getAdapter().getItem(0).isIs_my_love());
        waitUntil(() -> loved() == 1 && !f.getAdapter().getItem(0).isLoving());
        f.getAdapter().getView(0, null, null).findViewById(R.id.btLike).performClick();
        waitUntil(() -> loved() == 0 && !f.getAdapter().getItem(0).isLoving());
        assertFalse(f.getAdapter().getItem(0).isIs_my_love());
    }

    @Test
    public void commentsReadWriteCopyDelete() throws Exception {
        login();
        int feed = post("talk");
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "first");
        final MainActivity main = feedScreen(1);
        final FeedFragment f = main.getFeedFragment();
        assertEquals("  1", row(f, 0, R.id.btComment));
        f.getAdapter().getView(0, null, null).findViewById(R.id.btComment).performClick();
        waitUntil(() -> main.commentAdapter.getCount() == 1);
        idle(1000);
        assertTrue(main.isCommentShowing());
        ((TextView) main.findViewById(R.id.etContent)).setText("second");
        click(main, R.id.btSendCmmt);
        waitUntil(() -> comments(feed) == 2 && f.getAdapter().getItem(0).getComments_num() == 2);
        assertEquals("  2", row(f, 0, R.id.btComment));
        View first = main.commentAdapter.getView(0, null, null);
        first.performClick();
        idle(1000);
        byText(main.findViewById(R.id.root), "复制", true).performClick();
        assertEquals("first", ((android.text.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        idle(1000);
        main.commentAdapter.getView(0, null, null).performClick();
        idle(1000);
        byText(main.findViewById(R.id.root), "删除", true).performClick();
        confirm();
        assertEquals(1, main.commentAdapter.getCount());
        waitUntil(() -> comments(feed) == 1);
        assertEquals("  1", row(f, 0, R.id.btComment));
    }

    @Test
    public void deleteOwnPost() throws Exception {
        login();
        post("oops");
        MainActivity main = feedScreen(1);
        FeedFragment f = main.getFeedFragment();
        View more = f.getAdapter().getView(0, null, null).findViewById(R.id.ibMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle(1000);
        byText(main.findViewById(R.id.root), "删除", true).performClick();
        confirm();
        assertEquals(0, f.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llTip).getVisibility());
        waitUntil(() -> call("service", "Feed_Info.GetListByGroup", "group_id", "").getJSONArray("feeds").length() == 0);
    }

    @Test
    public void articleOpensInBrowserAndIsFavourited() throws Exception {
        login();
        String page = backend().url() + "article";
        call("service", "Feed.PostFeed", "message", "read me", "group_ids", "all", "type", "web",
                "type_struct", "{\"content_type\":6,\"url\":\"" + page + "\"}");
        MainActivity main = feedScreen(1);
        FeedFragment f = main.getFeedFragment();
        started(main);
        View row = f.getAdapter().getView(0, null, null);
        assertEquals("怀孕欢迎致词", ((TextView) row.findViewById(R.id.tvPregnancy)).getText().toString());
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        BrowserActivity browser = org.robolectric.Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        String loaded = shadowOf((android.webkit.WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(page + "?&UUID=") && loaded.contains("&token="));
        click(browser, R.id.ibMore);
        idle(1000);
        byText(browser.findViewById(R.id.root), "收藏", true).performClick();
        waitUntil(() -> loved() == 1);
        idle(1000);
        click(browser, R.id.ibMore);
        idle(1000);
        assertNotNull(byText(browser.findViewById(R.id.root), "取消收藏", true));
    }

    /** Posts a recipe whose picture has this colour; returns the address its row loads. */
    static String recipe(int color) throws Exception {
        String url = upload(color);
        call("service", "Feed.PostFeed", "message", "recipe", "group_ids", "all", "type", "web",
                "type_struct", "{\"content_type\":4}", "pics", "[{\"url\":\"" + url + "\",\"width\":120,\"height\":90}]");
        return url + "?imageView2/2/w/" + com.garmedex.scale.config.CONSTANTS.SCREEN_WIDTH;
    }

    static boolean blurred(String url) {
        return com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(url + "blur",
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache()) != null;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void recycledRecipeRowShowsItsOwnPicture() throws Exception {
        login();
        String red = recipe(0xffcc0000);
        String blue = recipe(0xff0000cc);
        com.garmedex.scale.adapter.FeedAdapter a = feedScreen(2).getFeedFragment().getAdapter();
        a.getView(0, null, null);
        a.getView(1, null, null);
        waitUntil(() -> blurred(red) && blurred(blue));
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        loader.getDiskCache().remove(red + "blur"); // so that the red recipe's blur is made again
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(red + "blur", loader.getMemoryCache());
        View row = a.getView(1, null, null);
        final android.widget.ImageView photo = (android.widget.ImageView) row.findViewById(R.id.ivPhoto);
        waitUntil(() -> photo.getDrawable() != null); // the red picture is in; its blur is being made
        a.getView(0, row, null); // the row scrolls away and comes back as the blue recipe
        waitUntil(() -> blurred(red));
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            idle(500);
        }
        int shown = ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Integer.toHexString(shown), android.graphics.Color.blue(shown) > android.graphics.Color.red(shown));
    }

    @Test
    public void favouritesFromMeTab() throws Exception {
        login();
        int feed = post("keep");
        post("skip");
        call("service", "Feed_Fav.UploadLove", "feed_id", "" + feed, "will_love", "1");
        MainActivity main = feedScreen(2);
        started(main);
        click(main, R.id.ibMe);
        android.widget.ListView settings = (android.widget.ListView) main.getSupportFragmentManager().findFragmentByTag("setting").getView().findViewById(R.id.root);
        View fav = null;
        for (int i = 0; fav == null && i < settings.getAdapter().getCount(); i++) {
            View v = settings.getAdapter().getView(i, null, settings);
            if (byText(v, "我的收藏", false) != null) fav = v.findViewById(R.id.rlItem);
        }
        fav.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("type", 0));
        FeedListActivity list = org.robolectric.Robolectric.buildActivity(FeedListActivity.class, intent).setup().get();
        final android.widget.ListView lv = (android.widget.ListView) list.findViewById(R.id.listView);
        waitUntil(() -> ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 1);
        assertEquals("我的收藏", text(list, R.id.tvTitle));
        assertEquals(View.GONE, list.llTip.getVisibility());
    }

    static void touch(View v, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void postPhotoTextAndVoiceToAGroup() throws Exception {
        login();
        int group = call("service", "Group.QuickCreateGroup").getInt("group_id");
        java.io.File pic = new java.io.File(com.garmedex.scale.tools.FileUtil.ROOT_PATH, "camera.jpg");
        pic.getParentFile().mkdirs();
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) { bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out); }
        Gallery.install(pic.getPath());
        Microphone.install();

        PostActivity post = launch(PostActivity.class);
        Intent toAlbum = shadowOf(post).getNextStartedActivity();
        AlbumActivity album = org.robolectric.Robolectric.buildActivity(AlbumActivity.class, toAlbum).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) album.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 0);
        assertEquals("完成(1/9)", text(album, R.id.btComplete));
        click(album, R.id.btComplete);
        shadowOf(post).receiveResult(toAlbum, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.ivPic_0).getVisibility());

        ((TextView) post.findViewById(R.id.etContent)).setText("hello family");
        View record = post.findViewById(R.id.rlRecord);
        int[] at = new int[2];
        post.findViewById(R.id.tvIcon).getLocationInWindow(at);
        touch(record, android.view.MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
        assertEquals("松开 结束", text(post, R.id.tvTips));
        touch(record, android.view.MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
        assertEquals(View.VISIBLE, post.findViewById(R.id.playOrPause).getVisibility());

        click(post, R.id.btPost);
        final android.widget.ListView groups = (android.widget.ListView) post.findViewById(R.id.listView);
        waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
        android.widget.HeaderViewListAdapter a = (android.widget.HeaderViewListAdapter) groups.getAdapter();
        a.getView(a.getHeadersCount(), null, groups).performClick();
        assertTrue(post.findViewById(R.id.btOk).isSelected());
        click(post, R.id.btOk);
        waitUntil(() -> "发布成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        JSONObject feed = call("service", "Feed_Info.GetListByGroup", "group_id", "" + group).getJSONArray("feeds").getJSONObject(0);
        assertEquals("hello family", feed.getString("message"));
        assertEquals(1, feed.getJSONArray("pic_list").length());
        assertTrue(feed.getJSONArray("sounds").getJSONObject(0).getString("url").endsWith(".amr"));
        assertEquals("" + group, com.garmedex.scale.config.UserInfoMrg.getInstance().getString("selected_ids", ""));
    }

    @Test
    public void postFailsWhenAPhotoCannotBeUploaded() throws Exception {
        login();
        int group = call("service", "Group.QuickCreateGroup").getInt("group_id");
        java.io.File pic = new java.io.File(com.garmedex.scale.tools.FileUtil.ROOT_PATH, "gone.jpg");
        pic.getParentFile().mkdirs();
        java.nio.file.Files.write(pic.toPath(), "a picture".getBytes());
        Gallery.install(pic.getPath());
        PostActivity post = launch(PostActivity.class);
        Intent toAlbum = shadowOf(post).getNextStartedActivity();
        AlbumActivity album = org.robolectric.Robolectric.buildActivity(AlbumActivity.class, toAlbum).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) album.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 0);
        click(album, R.id.btComplete);
        shadowOf(post).receiveResult(toAlbum, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        ((TextView) post.findViewById(R.id.etContent)).setText("our photo");
        click(post, R.id.btPost);
        final android.widget.ListView groups = (android.widget.ListView) post.findViewById(R.id.listView);
        waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
        android.widget.HeaderViewListAdapter a = (android.widget.HeaderViewListAdapter) groups.getAdapter();
        a.getView(a.getHeadersCount(), null, groups).performClick();
        assertTrue(pic.delete()); // the picture leaves the phone before it is sent
        click(post, R.id.btOk);
        waitUntil(() -> "网络错误".equals(toast()) || "发布成功".equals(toast()));
        assertEquals("网络错误", toast());
        assertEquals(0, call("service", "Feed_Info.GetListByGroup", "group_id", "" + group).getJSONArray("feeds").length());
    }

    static void enter(View v) {
        v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchByKeyword() throws Exception {
        login();
        post("apple pie");
        post("banana");
        SearchFeedActivity search = launch(SearchFeedActivity.class);
        ((TextView) search.findViewById(R.id.etSearch)).setText("apple");
        enter(search.findViewById(R.id.etSearch));
        final android.widget.ListView lv = (android.widget.ListView) search.findViewById(R.id.listView);
        final android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitUntil(() -> a.getCount() == 1);
        assertEquals("apple pie", ((TextView) a.getView(0, null, lv).findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void noticesOfMyFamily() throws Exception {
        login();
        String me = com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().getUUID();
        call("service", "Group.QuickCreateGroup");
        int feed = post("our day");
        String[] other = otherAccount();
        String token = other[1], uuid = other[0];
        backend.Groups.Group g = backend().groups.groupsOf(me).get(0);
        call("service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", g.pwd, "token", token, "UUID", uuid);
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "lovely", "token", token, "UUID", uuid);
        com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().setNot_read_notice_num(2);
        NoticeActivity notices = launch(NoticeActivity.class);
        assertEquals(0, com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().getNot_read_notice_num());
        final android.widget.ListView lv = (android.widget.ListView) notices.findViewById(R.id.listView);
        final android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitUntil(() -> a.getCount() == 2);
        View row = a.getView(0, null, lv);
        assertEquals("lovely", ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("Tester", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void testScreenFromMainAndBack() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        login();
        MainActivity main = launch(MainActivity.class);
        started(main);
        click(main, R.id.btGotoTest);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        TestActivity test = org.robolectric.Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        click(test, R.id.ibBack);
        assertTrue(test.isFinishing());
    }

    @Test
    public void postNeedsPhotoOrTextAndAtMostNinePictures() throws Exception {
        login();
        PostActivity post = launch(PostActivity.class);
        Intent toAlbum = shadowOf(post).getNextStartedActivity();
        shadowOf(post).receiveResult(toAlbum, Activity.RESULT_CANCELED, null);
        assertTrue(post.isFinishing());

        post = launch(PostActivity.class);
        toAlbum = shadowOf(post).getNextStartedActivity();
        shadowOf(post).receiveResult(toAlbum, Activity.RESULT_OK, new Intent());
        assertFalse(post.isFinishing());
        click(post, R.id.btPost);
        assertEquals("至少说点什么吧...", toast());

        Gallery.install(com.garmedex.scale.tools.FileUtil.ROOT_PATH);
        AlbumActivity album = org.robolectric.Robolectric.buildActivity(AlbumActivity.class, toAlbum.putExtra("count", 9)).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) album.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 0);
        assertEquals("最多选择9图片", toast());
    }

    @Test
    public void albumCameraStopsAtNinePictures() throws Exception {
        Gallery.install(com.garmedex.scale.tools.FileUtil.ROOT_PATH);
        AlbumActivity album = org.robolectric.Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("count", 9)).setup().get();
        ((android.widget.GridView) album.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals("最多选择9图片", toast());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void emptyCommentAndKeywordAreRefused() throws Exception {
        login();
        int feed = post("quiet");
        MainActivity main = feedScreen(1);
        main.getFeedFragment().getAdapter().getView(0, null, null).findViewById(R.id.btComment).performClick();
        click(main, R.id.btSendCmmt);
        assertEquals(main.getString(R.string.please_input_comment), toast());
        assertEquals(0, comments(feed));
        SearchFeedActivity search = launch(SearchFeedActivity.class);
        enter(search.findViewById(R.id.etSearch));
        assertEquals("搜索内容不能为空", toast());
    }

    @Test
    public void likeTurnsBackWhenTheServerRefuses() throws Exception {
        login();
        int feed = post("gone soon");
        final FeedFragment f = feedScreen(1).getFeedFragment();
        call("service", "Feed.DeleteFeed", "feed_id", "" + feed);
        f.getAdapter().getView(0, null, null).findViewById(R.id.btLike).performClick();
        assertTrue(f.getAdapter().getItem(0).isIs_my_love());
        waitUntil(() -> !f.getAdapter().getItem(0).isLoving());
        assertFalse(f.getAdapter().getItem(0).isIs_my_love());
    }

    @Test
    public void cachedFeedShowsWhenTheServerFailsAndEmptyFeedOffersScanner() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        login();
        MainActivity empty = launch(MainActivity.class);
        waitUntil(() -> empty.findViewById(R.id.llTip).getVisibility() == View.VISIBLE);
        started(empty);
        click(empty, R.id.llTip);
        assertEquals(ScanQrcodeActivity.class.getName(), started(empty));

        post("kept");
        MainActivity first = launch(MainActivity.class);
        waitUntil(() -> first.getFeedFragment().getAdapter().getCount() == 1);
        call("service", "User_Logout.logout");
        final MainActivity again = launch(MainActivity.class);
        waitUntil(() -> LoginActivity.class.getName().equals(started(again)));
        assertEquals("kept", row(again.getFeedFragment(), 0, R.id.tvMessage));
    }

    @Test
    public void titleShowsPregnancyWeek() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        String[] account = login();
        long due = System.currentTimeMillis() / 1000 + (30 * 7 - 3) * 86400L;
        call("service", "Device_Scale.SetPregnantMotherInfo", "type", "1", "expect_born_date", "" + due);
        LoginActivity again = launch(LoginActivity.class);
        ((TextView) again.findViewById(R.id.etUsername)).setText(account[0]);
        ((TextView) again.findViewById(R.id.etPassword)).setText(account[1]);
        click(again, R.id.btLogin);
        waitUntil(() -> com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == 1);
        MainActivity main = launch(MainActivity.class);
        assertEquals("孕10周+3天", text(main, R.id.tvTitle));
    }

    /** Runs the main looper for a second of real time, so answers still on their way arrive. */
    static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits, without running the main looper, until an answer waits on it. */
    static void queued() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Stops a scroll at the end of the list, which loads the next page. */
    static void scrollToEnd(RTPullListView lv) {
        lv.setSelection(lv.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * With rows p11..p2 on the first page, starts the next page, lets the newest row p12 be added
     * while its answer waits, then refreshes: the list starts with p12 and holds no stale p1.
     */
    static void refreshWhileNextPageLoads(RTPullListView lv, String p, java.util.concurrent.Callable<?> addNewest) throws Exception {
        waitUntil(() -> rowOf(lv, p + "11") == 0 && rowOf(lv, p + "2") == 9);
        scrollToEnd(lv);
        queued();
        addNewest.call();
        lv.goLoading();
        waitUntil(() -> rowOf(lv, p + "12") >= 0);
        assertEquals(0, rowOf(lv, p + "12"));
        assertEquals(-1, rowOf(lv, p + "1"));
    }

    /** The row of the list whose message is this one, or -1. */
    static int rowOf(android.widget.ListView lv, String message) {
        android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (message.equals(((TextView) a.getView(i, null, lv).findViewById(R.id.tvMessage)).getText().toString())) return i;
        return -1;
    }

    @Test
    public void commentsOfAnotherFeedDropTheLoadStillRunning() throws Exception {
        login();
        int first = post("first");
        int second = post("second");
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + first, "message", "on first");
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + second, "message", "on second");
        final MainActivity main = feedScreen(2);
        FeedFragment f = main.getFeedFragment();
        synchronized (backend()) { // the server answers once both feeds' comments were opened
            f.getAdapter().getView(1, null, null).findViewById(R.id.btComment).performClick();
            idle(1000);
            main.hideCommentView();
            idle(1000);
            f.getAdapter().getView(0, null, null).findViewById(R.id.btComment).performClick();
            idle(1000);
        }
        waitUntil(() -> main.commentAdapter.getCount() > 0);
        settle();
        assertEquals(1, main.commentAdapter.getCount());
        assertEquals("on second", main.commentAdapter.getItem(0).getMessage());
    }

    @Test
    public void commentsPageOnAfterARefreshFindsMore() throws Exception {
        login();
        int feed = post("busy");
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "c0");
        final MainActivity main = feedScreen(1);
        main.getFeedFragment().getAdapter().getView(0, null, null).findViewById(R.id.btComment).performClick();
        waitUntil(() -> main.commentAdapter.getCount() == 1);
        idle(1000);
        for (int i = 1; i <= 100; i++) call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "c" + i);
        RTPullListView lv = (RTPullListView) main.findViewById(R.id.lvComments);
        lv.goLoading();
        waitUntil(() -> main.commentAdapter.getCount() == 99);
        scrollToEnd(lv);
        waitUntil(() -> main.commentAdapter.getCount() == 101);
    }

    @Test
    public void commentRowWithoutAvatarShowsNoOtherAvatar() throws Exception {
        login();
        call("service", "User_Info.ChangeAvatar", "avatar_url", upload());
        String me = com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().getUUID();
        call("service", "Group.QuickCreateGroup");
        int feed = post("faces");
        String[] other = otherAccount();
        backend.Groups.Group g = backend().groups.groupsOf(me).get(0);
        call("service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", g.pwd, "token", other[1], "UUID", other[0]);
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "mine");
        call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "theirs", "token", other[1], "UUID", other[0]);
        final MainActivity main = feedScreen(1);
        main.getFeedFragment().getAdapter().getView(0, null, null).findViewById(R.id.btComment).performClick();
        waitUntil(() -> main.commentAdapter.getCount() == 2);
        View row = main.commentAdapter.getView(0, null, null);
        final android.widget.ImageView avatar = (android.widget.ImageView) row.findViewById(R.id.ivAvatar);
        waitUntil(() -> avatar.getDrawable() != null);
        main.commentAdapter.getView(1, row, null);
        assertEquals("theirs", ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
        assertNull(avatar.getDrawable());
    }

    @Test
    public void favouritesPageOnAfterARefreshFindsMore() throws Exception {
        login();
        int[] feeds = new int[15];
        for (int i = 0; i < 15; i++) feeds[i] = post("f" + i);
        for (int i = 0; i < 5; i++) call("service", "Feed_Fav.UploadLove", "feed_id", "" + feeds[i], "will_love", "1");
        FeedListActivity list = launch(FeedListActivity.class);
        RTPullListView lv = (RTPullListView) list.findViewById(R.id.listView);
        final android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitUntil(() -> a.getCount() == 5);
        for (int i = 5; i < 15; i++) call("service", "Feed_Fav.UploadLove", "feed_id", "" + feeds[i], "will_love", "1");
        lv.goLoading();
        waitUntil(() -> a.getCount() == 10);
        scrollToEnd(lv);
        waitUntil(() -> a.getCount() == 15);
    }

    @Test
    public void noticesRefreshDropsTheNextPageStillLoading() throws Exception {
        login();
        String me = com.garmedex.scale.config.UserInfoMrg.getInstance().getLoginInfo().getUUID();
        call("service", "Group.QuickCreateGroup");
        int feed = post("our day");
        String[] other = otherAccount();
        backend.Groups.Group g = backend().groups.groupsOf(me).get(0);
        call("service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", g.pwd, "token", other[1], "UUID", other[0]);
        for (int i = 1; i <= 11; i++)
            call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "n" + i, "token", other[1], "UUID", other[0]);
        NoticeActivity notices = launch(NoticeActivity.class);
        final RTPullListView lv = (RTPullListView) notices.findViewById(R.id.listView);
        refreshWhileNextPageLoads(lv, "n", () -> call("service", "Feed_Comment.UploadComment", "feed_id", "" + feed, "message", "n12", "token", other[1], "UUID", other[0]));
    }

    @Test
    public void searchRefreshDropsTheNextPageStillLoading() throws Exception {
        login();
        for (int i = 1; i <= 11; i++) post("k" + i);
        SearchFeedActivity search = launch(SearchFeedActivity.class);
        ((TextView) search.findViewById(R.id.etSearch)).setText("k");
        enter(search.findViewById(R.id.etSearch));
        final RTPullListView lv = (RTPullListView) search.findViewById(R.id.listView);
        refreshWhileNextPageLoads(lv, "k", () -> post("k12"));
    }

    @Test
    public void searchWithNoMatchesClearsTheEarlierResults() throws Exception {
        login();
        post("apple pie");
        SearchFeedActivity search = launch(SearchFeedActivity.class);
        ((TextView) search.findViewById(R.id.etSearch)).setText("apple");
        enter(search.findViewById(R.id.etSearch));
        final android.widget.ListView lv = (android.widget.ListView) search.findViewById(R.id.listView);
        final android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitUntil(() -> a.getCount() == 1);
        ((TextView) search.findViewById(R.id.etSearch)).setText("cherry");
        enter(search.findViewById(R.id.etSearch));
        waitUntil(() -> a.getCount() == 0);
    }

    @Test
    public void menuEntryOpensAnotherMenu() throws Exception {
        login();
        post("menus");
        MainActivity main = feedScreen(1);
        started(main);
        android.widget.Button first = main.newGrayButton("first");
        android.widget.Button second = main.newGrayButton("second");
        main.setOnClick(first, () -> main.showMenu("next", second));
        main.showMenu("start", first);
        idle(1000);
        first.performClick();
        idle(1000);
        assertTrue(main.isShowing());
        assertNotNull(byText(main.findViewById(R.id.root), "second", true));
    }

    @Test
    public void uploadWithPictureAndVoiceKeepsTheVoiceNote() throws Exception {
        login();
        java.io.File note = new java.io.File(com.garmedex.scale.tools.FileUtil.SOUND_PATH, "note.amr");
        note.getParentFile().mkdirs();
        java.nio.file.Files.write(note.toPath(), "#!AMR\n voice".getBytes());
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", "CDN.UploadFile");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(120, 90, android.graphics.Bitmap.Config.ARGB_8888);
        assertEquals(0, UrlFormat.post(map, bm, note.getPath()).getState());
        assertTrue(note.exists());
        assertFalse(new java.io.File(com.garmedex.scale.tools.FileUtil.ROOT_PATH, "upload/family_upload.jpg").exists());
    }
}
