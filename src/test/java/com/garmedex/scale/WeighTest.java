/*
 * Drives the weighing screens against the simulated scale. FamiScale.install(flag), called before
 * launch, gives the phone Bluetooth LE with the radio on or off, and stand(kg) puts a weight on
 * the scale, where 0 means empty. Each test first sets up an account and profile through
 * WeighBase, then advances time with run() or until(). It then checks screen texts, dialogs, the
 * weights and feed posts stored on the server, and pixels of drawn charts and posted pictures.
 * Profile types "0", "1" and "2" are the adult, pregnancy and mother-with-baby cases.
 */
package com.garmedex.scale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.BabyDataMrg;
import com.garmedex.scale.widget.BabyTrendChart;
import com.garmedex.scale.widget.GestationalWeeksChart;
import com.garmedex.scale.widget.LineChartView;
import com.garmedex.scale.widget.PregnantPointView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import scale.FamiScale;

/** Weighing, with the simulated scale (stubs/test/scale/FamiScale). */
@RunWith(AppRunner.class)
public class WeighTest extends WeighBase {
    /**
     * Position "0" gives the mother's or single user's readings and "1" the baby's, as the
     * mother-and-baby save shows.
     */
    static JSONArray weights(String type, String position) throws Exception {
        return call("service", "Device_Scale.GetWeightList", "type", type, "baby_position", position).getJSONArray("weights");
    }

    /**
     * A saved weighing adds one post here, with its pictures under pic_list.
     */
    static JSONArray feeds() throws Exception {
        return call("service", "Feed_Info.GetListByGroup").getJSONArray("feeds");
    }

    /** Picture i of the feed, as the server keeps it. */
    static Bitmap picture(JSONObject feed, int i) throws Exception {
        // The stream is closed by try-with-resources even if decoding throws. A picture that
        // cannot be decoded comes back as null.
        try (InputStream in = new URL(feed.getJSONArray("pic_list").getJSONObject(i).getString("url")).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Pixels in the box whose colour passes the test. */
    static int pixels(Bitmap bitmap, int left, int top, int right, int bottom, java.util.function.IntPredicate colour) {
        int n = 0;
        // The box is clipped to the bitmap, and right and bottom are exclusive: (0, 0, 2, 2) tests
        // four pixels, and a box wholly outside the bitmap counts 0.
        for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), right); x++)
            for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), bottom); y++)
                if (colour.test(bitmap.getPixel(x, y))) n++;
        return n;
    }

    static boolean red(int c) {
        // A strong red with little green and blue: (230, 60, 80) passes, (180, 40, 40) does not.
        return Color.red(c) > 200 && Color.green(c) < 110 && Color.blue(c) < 130;
    }

    static boolean white(int c) {
        // Alpha is not checked, so a fully transparent pixel (0) counts as not white.
        return Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240;
    }

    /** The main bar's scale button opens the bind prompt, the profile menu or the screen for the profile type. */
    @Test
    public void mainBarRoutesByScaleAndProfile() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        login();
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.ibScale);
        // No scale count is set yet, so the button shows the bind prompt instead of opening a
        // screen.
        assertEquals("你还没有绑定悦家母婴秤哦", message(dialog()));

        UserInfoMrg.getInstance().getLoginInfo().setScaleNum(1); // as after binding one
        UserInfoMrg.getInstance().getLoginInfo().getScale_info().setType(1);
        // Only the profile type set before each click decides the target: type 1 opens
        // WeighActivity and type 0 opens WeightScaleActivity.
        click(main, R.id.ibScale);
        assertEquals(WeighActivity.class.getName(), next(main));
        UserInfoMrg.getInstance().getLoginInfo().getScale_info().setType(0);
        click(main, R.id.ibScale);
        assertEquals(WeightScaleActivity.class.getName(), next(main));

        // no profile yet: the menu slides in (not idled: the empty feed's logo bounces for ever)
        UserInfoMrg.getInstance().getLoginInfo().getScale_info().setType(-1);
        main.findViewById(R.id.ibScale).performClick();
        assertNotNull(byText(main.getWindow().getDecorView(), "请您先完善资料！再使用母婴秤", false));
        byText(main.getWindow().getDecorView(), "完善资料", false).performClick();
        assertEquals(EditScaleInfoActivity.class.getName(), next(main));
    }

    /** Without Bluetooth LE the screen closes; with Bluetooth off the user is asked to switch it on, or the screen closes. */
    @Test
    public void bluetoothChecks() throws Exception {
        adult();
        // FamiScale.install has not run yet, so the screen finds no Bluetooth LE, shows a toast
        // and finishes.
        WeightScaleActivity noLe = launch(WeightScaleActivity.class);
        assertEquals("很遗憾，您的手机不支持蓝牙4.0！", toast());
        assertTrue(noLe.isFinishing());

        // install(false) gives LE hardware with the radio off, which brings up the switch-on
        // prompt.
        FamiScale.install(false);
        WeightScaleActivity refused = launch(WeightScaleActivity.class);
        assertEquals("检测到您未开启蓝牙", message(dialog()));
        dialog().findViewById(R.id.btNegative).performClick();
        assertTrue(refused.isFinishing());

        // The radio is still off, so a second launch prompts again; this time the prompt is
        // accepted.
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        assertEquals("请您先开启蓝牙", text(weigh, R.id.tvUpScale));
        dialog().findViewById(R.id.btPositive).performClick();
        Intent request = shadowOf(weigh).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The radio is switched on before RESULT_OK is fed back, so the screen then finds
        // Bluetooth on and asks the user to step on.
        FamiScale.setBluetooth(true);
        shadowOf(weigh).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("请站上秤", text(weigh, R.id.tvUpScale));
        FamiScale.stand(80.25f);
        // One second of looper time lets the reading arrive; it is shown with two decimals.
        run(1000);
        assertEquals("80.25", text(weigh, R.id.tvResult));
    }

    /** Pregnancy weighing: live weight, analysis in the result dialog, weigh again, save, and the post to the feed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pregnancyWeighing() throws Exception {
        pregnant();
        FamiScale.install(true);
        WeighActivity weigh = launch(WeighActivity.class);
        assertEquals("请站上秤", text(weigh, R.id.tvNote));
        FamiScale.stand(60.5f);
        run(150);
        assertEquals("60.50", text(weigh, R.id.tvResult));
        // The result dialog is built on the app's threads, so the test waits for the dialog that
        // holds the save button rather than any dialog.
        until(() -> dialog().isShowing() && dialog().findViewById(R.id.llSaveData) != null);
        Dialog result = dialog();
        assertEquals("本次称重60.50kg", ((TextView) result.findViewById(R.id.tvResultText)).getText().toString());
        // Week 20 follows from pregnant(): due in 140 days means 140 of a 280-day term have
        // passed, which is 20 weeks.
        until(() -> ((TextView) result.findViewById(R.id.tvChartText)).getText().toString().startsWith("当前孕20周"));

        result.findViewById(R.id.llReWeigh).performClick();
        run(1500);
        // The scale is emptied before the new weight, as when someone steps off and on again.
        FamiScale.stand(0);
        FamiScale.stand(61.2f);
        until(() -> result.isShowing());
        assertEquals("本次称重61.20kg", ((TextView) result.findViewById(R.id.tvResultText)).getText().toString());
        assertEquals(View.GONE, result.findViewById(R.id.tvOffsetText).getVisibility()); // no saved weight to compare with

        result.findViewById(R.id.llSaveData).performClick();
        until(() -> weights("1", "0").length() == 1 && feeds().length() == 1);
        // Stored in grams, and the saved value is the re-weighed 61.2 kg rather than the first
        // 60.5 kg.
        assertEquals(61200, weights("1", "0").getJSONObject(0).getInt("weight"));
        JSONObject feed = feeds().getJSONObject(0);
        assertEquals(18, feed.getJSONObject("type_struct").getInt("content_type"));
        // Picture 1 of the three is the week chart checked below.
        assertEquals(3, feed.getJSONArray("pic_list").length());
        // the week chart's picture holds its date labels above its lower edge
        Bitmap chart = picture(feed, 1);
        // dp comes from the activity's density. With dp 2 and a 600 px picture, rows 540 to 575
        // must hold over 20 non-white pixels and rows 584 to 599 none.
        int dp = AndroidUtil.dpToPx(1, weigh), h = chart.getHeight();
        assertTrue(pixels(chart, 0, h - 30 * dp, chart.getWidth(), h - 12 * dp, c -> !white(c)) > 20);
        // Transparent pixels count as non-white too, so the bottom band must be opaque white as
        // well as empty.
        assertEquals(0, pixels(chart, 0, h - 8 * dp, chart.getWidth(), h, c -> !white(c)));
    }

    /** The chart as a layout draws it, placed in a frame without a background. */
    static Bitmap drawnInFrame(View chart, int width, int height) {
        FrameLayout frame = new FrameLayout(chart.getContext());
        frame.addView(chart, new FrameLayout.LayoutParams(width, height));
        // Measured exactly and laid out before drawing, because a view that has not been laid out
        // has zero size.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap starts fully transparent and the frame has no background, so
        // every pixel with alpha comes from the chart.
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        return drawn;
    }

    /** The week chart draws its band, grid and labels where its layout gives it no background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weekChartDrawsWithoutABackground() throws Exception {
        pregnant();
        // Launched only to give the chart an activity Context while the pregnant account is in
        // place.
        Activity screen = launch(FetusWeightCounterActivity.class);
        int dp = AndroidUtil.dpToPx(1, screen);
        Bitmap drawn = drawnInFrame(new GestationalWeeksChart(screen), 360 * dp, 300 * dp);
        // More than 1000 non-transparent pixels count as drawn. The area is 360×300 dp, which is
        // 432000 pixels at dp 2.
        assertTrue(pixels(drawn, 0, 0, drawn.getWidth(), drawn.getHeight(), c -> Color.alpha(c) > 0) > 1000);
    }

    /** The pregnancy chart draws its grid where its layout gives it no background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pregnancyGridDrawsWithoutABackground() throws Exception {
        pregnant();
        Activity screen = launch(FetusWeightCounterActivity.class);
        LineChartView chart = new LineChartView(screen);
        // Height and draw() are set before drawnInFrame, which only measures, lays out and
        // renders. The frame here is 1500×300 pixels, not dp.
        chart.setChartHeight(250);
        chart.draw();
        Bitmap drawn = drawnInFrame(chart, 1500, 300);
        assertTrue(pixels(drawn, 0, 0, drawn.getWidth(), drawn.getHeight(), c -> Color.alpha(c) > 0) > 1000);
    }

    /** A reading before the pregnancy's start is left out, and the line starts at the next one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pregnancyLineLeavesOutAReadingBeforeTheStart() throws Exception {
        pregnant(); // 55 kg before, due in 140 days: the pregnancy began 140 days ago
        Activity screen = launch(FetusWeightCounterActivity.class);
        List<Weight> readings = new ArrayList<>();
        // A reading 143 days ago falls 3 days before the start and must be dropped. The one 130
        // days ago is the dot checked below.
        for (long daysAgo : new long[] { 143, 130 }) {
            Weight reading = new Weight();
            reading.setReport_date(now() - daysAgo * 86400);
            reading.setWeight(56000);
            readings.add(reading);
        }
        PregnantPointView points = new PregnantPointView(screen);
        points.setChartHeight(250);
        points.setList(readings);
        points.draw();
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Drawn without any layout, so the pixel positions are the view's own coordinates.
        points.draw(new Canvas(drawn));
        // the second reading's dot, 10 days in and 2 kg over the base line, 25 px up; nothing above it
        assertTrue(pixels(drawn, 45, 220, 56, 230, WeighTest::red) > 0);
        assertEquals(0, pixels(drawn, 0, 0, 300, 215, WeighTest::red));
    }

    /** Adult weighing with BMI, save (posted to the feed), the week and month charts and the list. */
    @Test
    public void adultWeighing() throws Exception {
        adult();
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        FamiScale.stand(70f);
        run(1000);
        assertEquals("70.00", text(weigh, R.id.tvResult));
        // 70 / 1.75² = 22.86, shown with one decimal as 22.9.
        assertEquals("BMI: 22.9", text(weigh, R.id.tvBMI));
        assertEquals("您当前的体重：正常", text(weigh, R.id.tvResultNote));

        click(weigh, R.id.btSaveData);
        until(() -> feeds().length() == 1);
        assertEquals(70000, weights("0", "0").getJSONObject(0).getInt("weight"));
        assertEquals(3, feeds().getJSONObject(0).getJSONArray("pic_list").length());
        ViewGroup chart = weigh.findViewById(R.id.weightChart);
        assertEquals(2, chart.getChildCount()); // the point and its label

        click(weigh, R.id.tvMonth);
        // The month view's range starts on the first of a month ("月1日 - ") and ends on a date
        // ending in 日.
        assertTrue(text(weigh, R.id.tvTime).endsWith("日") && text(weigh, R.id.tvTime).contains("月1日 - "));
        // The chart reloads for the month, so the test waits until the point and its label are
        // back.
        until(() -> chart.getChildCount() == 2);
        click(weigh, R.id.tvList);
        ListView list = weigh.findViewById(R.id.listView);
        // The list has two adapter items for the one saved weight, and the test reads item 1,
        // shown in kilograms with two decimals.
        until(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("70.00kg", ((TextView) row.findViewById(R.id.tvWeight)).getText().toString());
    }

    /** The mother weighs, then holds the baby; the baby's weight is analysed, saved with hers and posted; the growth curve shades the normal range. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void motherAndBaby() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "female",
                "birthday", "" + (now() - 40L * 86400), "height", "550", "weight", "3200");
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        // The mother is weighed alone first; about three seconds later the screen asks her to
        // stand holding the baby.
        assertEquals("请妈妈先站上秤", text(weigh, R.id.tvUpScale));
        FamiScale.stand(58.9f);
        run(1000);
        assertEquals("58.90", text(weigh, R.id.tvPage2Result));
        run(2000);
        assertEquals("请妈妈抱着宝宝站上秤", text(weigh, R.id.tvUpScale));
        FamiScale.stand(62.4f);
        run(1000);
        // The baby's weight is the difference: 62.4 − 58.9 = 3.50 kg.
        assertEquals("3.50", text(weigh, R.id.tvResult));
        until(() -> text(weigh, R.id.tvResultNote).startsWith("宝宝当前体重：偏"));

        click(weigh, R.id.btSaveData);
        until(() -> feeds().length() == 1);
        // Both readings are saved under type 2: the baby's 3500 g at position 1 and the mother's
        // 58900 g at position 0.
        assertEquals(3500, weights("2", "1").getJSONObject(0).getInt("weight"));
        assertEquals(58900, weights("2", "0").getJSONObject(0).getInt("weight"));
        JSONObject feed = feeds().getJSONObject(0);
        assertEquals(4, feed.getJSONArray("pic_list").length());
        assertEquals(2, ((ViewGroup) weigh.findViewById(R.id.motherChart)).getChildCount());
        int dp = AndroidUtil.dpToPx(1, weigh);
        for (int card : new int[] { 0, 2 }) { // the baby's and the mother's result: red numbers inside the ring
            Bitmap shot = picture(feed, card);
            int w = shot.getWidth(), h = shot.getHeight();
            // For an 800×1000 picture the box is x 300 to 499 and y 300 to 499, and it must hold
            // more than 20 red pixels.
            assertTrue(pixels(shot, w * 3 / 8, h * 3 / 10, w * 5 / 8, h / 2, WeighTest::red) > 20);
        }

        // a girl of 100 days: half a kilogram cells, 15 kg at the top, 365 days across
        BabyTrendChart curve = weigh.findViewById(R.id.babyChart);
        Bitmap drawn = Bitmap.createBitmap(curve.getWidth(), curve.getHeight(), Bitmap.Config.ARGB_8888);
        curve.draw(new Canvas(drawn));
        BabyDataMrg.Range range = BabyDataMrg.getRange(100, false);
        // The width of 365 days is cell * 60, so day 100 with cell 20 gives x = 120000 / 365 =
        // 328. Rows are half-kilogram cells counted down from 15 kg. With up = 6.4, row =
        // ceil(17.2) = 18, the first whole cell below the upper bound.
        int cell = curve.getCellWidth(), x = cell * 60 * 100 / 365, row = (int) Math.ceil((15 - range.up) * 2);
        // Checks that the lower edge of that cell is still above the range's lower bound. With row
        // 18 this needs low ≤ 5.5 kg.
        assertTrue(row + 1 <= (15 - range.low) * 2);
        // Both points are cell centres below a 2 dp top offset. The "above" point is six cells (3
        // kg) higher, which the test expects to be outside the shading.
        int inside = drawn.getPixel(x, 2 * dp + cell * row + cell / 2), above = drawn.getPixel(x, 2 * dp + cell * (row - 6) + cell / 2);
        // The inside point must be drawn and greener than it is red. Its hex value is the failure
        // message.
        assertTrue(Integer.toHexString(inside), Color.alpha(inside) > 0 && Color.green(inside) > Color.red(inside));
        assertEquals(0, Color.alpha(above));
    }

    /** A boy of 1000 days weighing 15.5 kg is in his normal range (2.5 to 3 years: 12.1-15.3 to 13.0-16.4 kg). */
    @Test
    public void babyOfThirtyMonths() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "male",
                "birthday", "" + (now() - 1000L * 86400), "height", "950", "weight", "3300");
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        FamiScale.stand(58.9f);
        run(3000);
        FamiScale.stand(74.4f);
        run(1000);
        // 74.4 − 58.9 = 15.50 kg for the baby.
        assertEquals("15.50", text(weigh, R.id.tvResult));
        // The test waits for any note first, so the exact text is compared only once the analysis
        // has arrived.
        until(() -> text(weigh, R.id.tvResultNote).startsWith("宝宝当前体重："));
        assertEquals("宝宝当前体重：正常", text(weigh, R.id.tvResultNote));
    }

    /** A baby reading of zero or less is shown as a data problem and not kept as the baby's last weight. */
    @Test
    public void babyNotHeavierThanNothing() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "male", "birthday", "" + (now() - 10L * 86400));
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        FamiScale.stand(58.9f);
        run(3000);
        // 58.5 with the mother at 58.9 gives the baby −0.4 kg.
        FamiScale.stand(58.5f);
        run(1000);
        assertEquals("体重数据好像有点问题哦", message(dialog()));
        // 0 is the default passed here, so no positive baby weight was stored.
        assertEquals(0f, AppInfoMrg.get(weigh, "last_baby_weight", 0f), 0);
    }

    /** The first weighing asks for a sound at its end, which then plays; the tool screen switches it and sets the volume. */
    @Test
    public void soundAtEnd() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Registered before the account and screen exist, so the player created by the weighing is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        adult();
        FamiScale.install(true);
        launch(WeightScaleActivity.class);
        assertEquals("是否需要在称重结束时，发出提示音？", message(dialog()));
        // Accepting the prompt turns the end sound on, so the 70 kg weighing below creates exactly
        // one player.
        dialog().findViewById(R.id.btPositive).performClick();
        FamiScale.stand(70f);
        run(500);
        assertEquals(1, players.size());

        WeighSoundTipActivity tip = launch(WeighSoundTipActivity.class);
        assertTrue(tip.findViewById(R.id.rlSwitch).isSelected());
        // Clicking the row turns the switch off. Reading the setting back with a default of true
        // shows that false was actually stored.
        click(tip, R.id.rlItem);
        assertFalse(tip.findViewById(R.id.rlSwitch).isSelected());
        assertFalse(AppInfoMrg.get(tip, "weigh_done_sound_tip", true));
        ((SeekBar) tip.findViewById(R.id.sbSound)).setProgress(3);
        // A progress of 3 sets the music stream's volume to 3.
        assertEquals(3, ((AudioManager) tip.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The pregnancy chart opens from the weighing screen, with its first-visit guide and the record list. */
    @Test
    public void pregnancyChart() throws Exception {
        pregnant();
        // One stored pregnancy weight of 58 kg, which becomes the list row checked below.
        call("service", "Device_Scale.UploadWeight", "type", "1", "weight", "58000");
        FamiScale.install(true);
        WeighActivity weigh = launch(WeighActivity.class);
        click(weigh, R.id.ibAllChart);
        Intent intent = shadowOf(weigh).getNextStartedActivity();
        // Built from the captured intent so the chart screen gets the extras the weighing screen
        // put on it.
        PregnantChartActivity chart = Robolectric.buildActivity(PregnantChartActivity.class, intent).setup().get();
        waitUntil(() -> chart.findViewById(R.id.rlMask).getVisibility() == View.VISIBLE);
        click(chart, R.id.tvList);
        ListView list = chart.findViewById(R.id.listView);
        // Two adapter items for the one upload, as in the adult list.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("58.00kg", ((TextView) row.findViewById(R.id.tvWeight)).getText().toString());
    }

    /** A pregnancy weighing is compared with the last saved one, also after weighing again. */
    @Test
    public void pregnancyChangeAgainstSavedWeight() throws Exception {
        pregnant();
        FamiScale.install(true);
        launch(WeighActivity.class);
        FamiScale.stand(60.5f);
        until(() -> dialog().isShowing() && dialog().findViewById(R.id.llSaveData) != null);
        dialog().findViewById(R.id.llSaveData).performClick();
        until(() -> weights("1", "0").length() == 1);

        // The scale is emptied before the second screen is launched, so the 61 kg below arrives as
        // a new weighing.
        FamiScale.stand(0);
        launch(WeighActivity.class);
        FamiScale.stand(61f);
        until(() -> dialog().isShowing() && dialog().findViewById(R.id.llSaveData) != null);
        Dialog result = dialog();
        // 61 − 60.5 = 0.50 kg over the saved weight.
        assertEquals("比上次称重增加0.50kg", ((TextView) result.findViewById(R.id.tvOffsetText)).getText().toString());
        result.findViewById(R.id.llReWeigh).performClick();
        run(1500);
        FamiScale.stand(0);
        FamiScale.stand(61.2f);
        until(() -> result.isShowing());
        // 61.2 − 60.5 = 0.70: the re-weighed reading is compared with the saved 60.5, not with the
        // unsaved 61.
        assertEquals("比上次称重增加0.70kg", ((TextView) result.findViewById(R.id.tvOffsetText)).getText().toString());
    }

    /** An adult weighing is compared with the last saved one, not with a reading weighed again. */
    @Test
    public void adultChangeAgainstSavedWeight() throws Exception {
        adult();
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        FamiScale.stand(70f);
        run(1000);
        click(weigh, R.id.btSaveData);
        until(() -> weights("0", "0").length() == 1);
        // 71 and 72 are weighed again without saving.
        for (float kg : new float[] { 71f, 72f }) {
            click(weigh, R.id.btReScale);
            FamiScale.stand(0);
            FamiScale.stand(kg);
            run(1000);
        }
        assertEquals("72.00", text(weigh, R.id.tvResult));
        // +2.00 is measured against the saved 70, not the +1.00 a comparison with 71 would give.
        assertEquals("+2.00kg", text(weigh, R.id.tvChange));
    }

    /** A pregnant user's save on the weighing screen closes its loading dialog. */
    @Test
    public void pregnantSaveClosesLoading() throws Exception {
        pregnant();
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        FamiScale.stand(60f);
        run(1000);
        click(weigh, R.id.btSaveData);
        // Taken right after the click, while the newest dialog is the loading one.
        Dialog loading = dialog();
        until(() -> weights("1", "0").length() == 1 && !loading.isShowing());
    }

    /** A pregnant user's weighing screen goes to its record page while the first-visit tips are still due. */
    @Test
    public void pregnantRecordPage() throws Exception {
        pregnant();
        FamiScale.install(true);
        WeightScaleActivity weigh = launch(WeightScaleActivity.class);
        click(weigh, R.id.ibWeightToRecord);
        assertEquals(View.VISIBLE, weigh.findViewById(R.id.llScollBtn).getVisibility());
    }

    /** Leaving right after the mother's weighing ends the scan for good. */
    @Test
    public void leavingAfterMotherWeighingStopsScan() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "female", "birthday", "" + (now() - 40L * 86400));
        FamiScale.install(true);
        // Kept as a controller so the test can drive pause, stop and destroy itself.
        ActivityController<WeightScaleActivity> weigh = Robolectric.buildActivity(WeightScaleActivity.class).setup();
        FamiScale.stand(58.9f);
        run(1000);
        assertEquals("58.90", text(weigh.get(), R.id.tvPage2Result));
        FamiScale.stand(0);
        weigh.pause().stop().destroy();
        // 2.5 s of looper time lets delayed work run. An empty callback list then shows that no LE
        // scan was left running or started again.
        run(2500);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** The baby's and the mother's lists, each with a full page, each end in a "more" footer of their own. */
    @Test
    public void fullPagesOfBabyAndMother() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "female", "birthday", "" + (now() - 40L * 86400));
        // Twenty uploads, each with a mother's and a baby's weight, to fill a page in both lists.
        for (int i = 0; i < 20; i++) call("service", "Device_Scale.UploadWeight", "type", "2", "weight", "58000", "baby_weight", "3500");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeightScaleActivity.class).putExtra("scaleFlag", false);
        WeightScaleActivity weigh = Robolectric.buildActivity(WeightScaleActivity.class, intent).setup().get();
        ListView list = weigh.findViewById(R.id.listView), mother = weigh.findViewById(R.id.pmListView);
        // The footers appear only once each list's data has loaded.
        until(() -> list.getFooterViewsCount() == 1 && mother.getFooterViewsCount() == 1);
        click(weigh, R.id.tvList);
        click(weigh, R.id.tvMList);
        list.setSelection(list.getCount() - 1);
        mother.setSelection(mother.getCount() - 1);
        run(500);
        // After scrolling to the end, the last child on screen must belong to its own list.
        assertSame(list, list.getChildAt(list.getChildCount() - 1).getParent());
        assertSame(mother, mother.getChildAt(mother.getChildCount() - 1).getParent());
    }

    @Test
    public void oneDecimalNumberInACommaLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // A German default locale uses a comma as the decimal separator, and the rounding must
        // still give 22.9.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals(22.9f, com.garmedex.scale.tools.FloatUtil.get1PointFloatNumber(22.94f), 0f);
        } finally {
            // Restored in finally so later tests keep the old locale even if the assertion fails.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void aTinyRemainderCutsToZero() {
        // In float arithmetic this is not zero but a tiny positive remainder (2^-26, about
        // 1.5e-8). Both calls must cut it to zero.
        float rest = 0.3f - 0.1f - 0.2f;
        assertEquals("0.00", com.garmedex.scale.tools.FloatUtil.getN_PointString(rest, 2));
        assertEquals(0f, com.garmedex.scale.tools.FloatUtil.getN_PointFloat(rest, 1), 0f);
    }
}
