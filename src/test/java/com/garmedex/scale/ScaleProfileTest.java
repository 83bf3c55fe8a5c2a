/*
 * Exercises the scale profile wizard (EditScaleInfoActivity), the health profile
 * (MyHealthActivity) and the fetal weight calculator. Each test prepares an account through
 * inherited helpers, clicks through sliding picker menus with fixed run pauses, then checks
 * toasts, shown text and the profile read back through Device_Scale.GetInfo. pick and set wrap the
 * date picker and the other pickers, so every test opens and confirms them the same way. The
 * server keeps heights in tenths of a centimetre and weights in grams: 1600 shows as 160.0cm and
 * 58000 as 58.0kg.
 */
package com.garmedex.scale;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ScaleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Profile: the scale profile wizard, the health profile, the fetal weight calculator. */
@RunWith(AppRunner.class)
public class ScaleProfileTest extends WeighBase {
    /**
     * Counts days from today, so a negative value picks a past date; Calendar.MONTH is zero-based,
     * as DatePicker.updateDate expects.
     */
    static void pick(BaseActivity screen, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) screen.findViewById(R.id.date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(screen, R.id.ibRightOfDate);
    }

    /** Opens a picker row, lets its menu slide in, and confirms it with the given button. */
    static void set(BaseActivity screen, int row, int confirm) {
        click(screen, row);
        // Each 600 wait covers a menu sliding in or out; clicking before it would hit a view not
        // yet shown.
        run(600);
        click(screen, confirm);
        run(600);
    }

    static JSONObject profile() throws Exception {
        // Reads the profile's "info" object from the server, which outlives the screens.
        return call("service", "Device_Scale.GetInfo").getJSONObject("info");
    }

    /** A new user completes the ordinary profile; it is saved and the weighing screen opens. */
    @Test
    public void wizardCompletesOrdinaryProfile() throws Exception {
        account();
        EditScaleInfoActivity edit = launch(EditScaleInfoActivity.class);
        // tvItem0 chooses the ordinary status; the longer wait covers the move to the next page.
        click(edit, R.id.tvItem0);
        run(1000);
        set(edit, R.id.tvGender, R.id.btFemale);
        click(edit, R.id.tvBirthday);
        run(600);
        ((DatePicker) edit.findViewById(R.id.date)).updateDate(1990, 4, 1);
        click(edit, R.id.ibRightOfDate);
        run(600);
        set(edit, R.id.tvHeight, R.id.ibRightOfHeight);
        assertEquals("160.0cm", text(edit, R.id.tvResultHeight));
        click(edit, R.id.btRight);
        waitUntil(edit::isFinishing);
        assertEquals("资料设置成功", toast());
        assertEquals(WeightScaleActivity.class.getName(), next(edit));
        JSONObject p = profile();
        assertEquals(0, p.getInt("type"));
        assertEquals("female", p.getString("gender"));
        // 1600 tenths of a centimetre is the 160.0cm shown; the cached login info must also have
        // switched to type 0.
        assertEquals(1600, p.getInt("height"));
        assertEquals(0, UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType());
    }

    /** A pregnant mother changes to the after-birth profile, then changes it again with her baby's data filled in. */
    @Test
    public void wizardChangesToAfterBirth() throws Exception {
        pregnant();
        EditScaleInfoActivity edit = launch(EditScaleInfoActivity.class);
        // tvItem2 chooses the after-birth status; the height was already filled from the pregnant
        // profile.
        click(edit, R.id.tvItem2);
        run(2000);
        assertEquals("160.0cm", text(edit, R.id.tvResultHeight));
        assertEquals("2/2", text(edit, R.id.tvIndex));
        set(edit, R.id.tvBabyGender, R.id.btMale);
        click(edit, R.id.tvBabyBirthday);
        run(600);
        // The extra wait lets the date menu close before the next row is opened.
        pick(edit, -20);
        run(600);
        set(edit, R.id.tvBabyWeight, R.id.ibRightOfWeight);
        set(edit, R.id.tvBabyHeight, R.id.ibRightOfHeight);
        click(edit, R.id.btRight);
        waitUntil(edit::isFinishing);
        assertEquals(2, profile().getInt("type"));

        EditScaleInfoActivity again = launch(EditScaleInfoActivity.class);
        click(again, R.id.tvItem2);
        run(2000);
        // The second pass opens with the stored baby weight, so confirming unchanged keeps it.
        assertEquals("3.5kg", text(again, R.id.tvResultBabyWeight));
        click(again, R.id.btRight);
        waitUntil(again::isFinishing);
        JSONObject baby = profile().getJSONArray("babys").getJSONObject(0);
        assertEquals("male", baby.getString("gender"));
        // 3500 g and 500 tenths of a centimetre are the 3.5kg and 50.0cm the pickers gave.
        assertEquals(3500, baby.getInt("weight"));
        assertEquals(500, baby.getInt("height"));
    }

    /** The wizard's checks: status first, each empty field, birth date not after today, due date within 40 weeks, leaving unfinished. */
    @Test
    public void wizardChecks() throws Exception {
        account();
        EditScaleInfoActivity edit = launch(EditScaleInfoActivity.class);
        click(edit, R.id.tvItem0);
        run(1000);
        // Confirming with no gender is refused, and a birth date one day after today is refused
        // too; ibLeftOfDate dismisses the date menu.
        click(edit, R.id.btRight);
        assertEquals("请设置性别", toast());
        click(edit, R.id.tvBirthday);
        run(600);
        pick(edit, 1);
        assertEquals("出生日期不能超过当前日期！", toast());
        click(edit, R.id.ibLeftOfDate);
        run(600);
        // btLeft returns to the status page, where confirming with no status chosen is refused.
        click(edit, R.id.btLeft);
        run(1000);
        click(edit, R.id.btRight);
        assertEquals("请先选择您的状态", toast());

        click(edit, R.id.tvItem1);
        run(1000);
        click(edit, R.id.btRight);
        assertEquals("请设置预产期", toast());
        click(edit, R.id.tvPreDate);
        run(600);
        pick(edit, -1);
        assertEquals("预产期不能早于今天", toast());
        // 40 * 7 + 2 is 282 days, two past the 280 days of 40 weeks, so it is refused.
        pick(edit, 40 * 7 + 2);
        assertEquals("预产期不能超过40周", toast());

        // Leaving an unfinished profile asks first; the positive button closes the wizard.
        click(edit, R.id.ibBack);
        assertEquals("不完善资料无法正常使用！", message(dialog()));
        dialog().findViewById(R.id.btPositive).performClick();
        assertTrue(edit.isFinishing());
    }

    /** The health profile shows the pregnant mother's data; changing the due date saves it. */
    @Test
    public void healthProfileEditsOneField() throws Exception {
        pregnant();
        MyHealthActivity health = launch(MyHealthActivity.class);
        assertEquals("孕期妈妈", text(health, R.id.tvResultState));
        assertEquals("55.0kg", text(health, R.id.tvResultWeight));
        click(health, R.id.tvPreDate);
        run(600);
        // A past due date is refused; 100 days ahead is accepted and shown as yyyy-MM-dd (%tF).
        pick(health, -3);
        assertEquals("预产期不能早于今天", toast());
        pick(health, 100);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 100);
        String day = String.format("%tF", c);
        assertEquals(day, text(health, R.id.tvResultPreDate));
        // The server keeps the date in seconds, hence the * 1000 before formatting; until retries
        // while the save is in flight.
        until(() -> String.format("%tF", profile().getLong("expect_born_date") * 1000).equals(day));
    }

    /** The baby's height picker opens on the stored height, which confirming keeps. */
    @Test
    public void healthProfileBabyHeightPickerOpensOnTheStoredHeight() throws Exception {
        // Birthday 40 days ago in seconds; 550 tenths of a centimetre must show as 55.0cm, and
        // confirming must not reset it to the picker's default.
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "female",
                "birthday", "" + (now() - 40L * 86400), "height", "550", "weight", "3200");
        MyHealthActivity health = launch(MyHealthActivity.class);
        assertEquals("55.0cm", text(health, R.id.tvResultBabyHeight));
        set(health, R.id.tvBabyHeight, R.id.ibRightOfHeight);
        assertEquals("55.0cm", text(health, R.id.tvResultBabyHeight));
    }

    /** On a 1.5x screen the height picker opens on the stored height, which confirming keeps. */
    @Test
    @Config(qualifiers = "hdpi")
    public void healthProfileHeightPickerOnAnHdpiScreen() throws Exception {
        // The adult account's 175.0cm must survive the picker at 1.5x density as well.
        adult();
        MyHealthActivity health = launch(MyHealthActivity.class);
        assertEquals("175.0cm", text(health, R.id.tvResultHeight));
        set(health, R.id.tvHeight, R.id.ibRightOfHeight);
        assertEquals("175.0cm", text(health, R.id.tvResultHeight));
    }

    /** An after-birth mother's profile shows her weight. */
    @Test
    public void healthProfileShowsTheAfterBirthWeight() throws Exception {
        // A birthday about 30 years back in seconds; 58000 g must show as 58.0kg with the weight
        // row visible.
        account("service", "Device_Scale.SetCommonInfo", "type", "2", "birthday", "" + (now() - 30L * 365 * 86400),
                "height", "1600", "weight", "58000");
        MyHealthActivity health = launch(MyHealthActivity.class);
        assertEquals("产后妈妈", text(health, R.id.tvResultState));
        assertEquals(View.VISIBLE, health.findViewById(R.id.rlWeight).getVisibility());
        assertEquals("58.0kg", text(health, R.id.tvResultWeight));
    }

    /** With no baby in the profile the app holds, the baby's height and birth date are still set. */
    @Test
    public void healthProfileWithoutABabyRecord() throws Exception {
        account("service", "Device_Scale.SetBabyInfo", "type", "2", "gender", "female",
                "birthday", "" + (now() - 40L * 86400), "height", "500", "weight", "3200");
        // The cached scale info is kept only as a reference, so the screen's fetched copy can be
        // told apart by identity.
        ScaleInfo cached = UserInfoMrg.getInstance().getLoginInfo().getScale_info();
        MyHealthActivity health = launch(MyHealthActivity.class);
        until(() -> UserInfoMrg.getInstance().getLoginInfo().getScale_info() != cached);
        // Emptying the fetched list leaves the screen with no baby record while the server still
        // has one.
        UserInfoMrg.getInstance().getLoginInfo().getScale_info().getBabys().clear(); // a profile listing no baby
        set(health, R.id.tvBabyHeight, R.id.ibRightOfHeight);
        // 500 tenths of a centimetre shows as 50.0cm.
        assertEquals("50.0cm", text(health, R.id.tvResultBabyHeight));
        click(health, R.id.tvBabyBirthday);
        run(600);
        pick(health, -10);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -10);
        String day = String.format("%tF", c);
        assertEquals(day, text(health, R.id.tvResultBabyBirthday));
        // The server keeps the baby's birthday in seconds; the save lands on babys[0].
        until(() -> String.format("%tF", profile().getJSONArray("babys").getJSONObject(0).getLong("birthday") * 1000).equals(day));
    }

    /** The fetal weight estimate; the button works once the femur is typed with all three filled; bad input. */
    @Test
    public void fetalWeight() throws Exception {
        FetusWeightCounterActivity fetus = launch(FetusWeightCounterActivity.class);
        ((EditText) fetus.findViewById(R.id.etFemur)).setText("7");
        // With only the femur typed, performClick returns false: the button has no click listener
        // yet.
        assertFalse(fetus.findViewById(R.id.btCount).performClick());
        ((EditText) fetus.findViewById(R.id.etBPD)).setText("9");
        ((EditText) fetus.findViewById(R.id.etCircumference)).setText("30");
        ((EditText) fetus.findViewById(R.id.etFemur)).setText("7.0");
        // Retyping the femur with the other two filled makes the button work; 9, 30 and 7.0 give
        // the 2.67kg shown.
        click(fetus, R.id.btCount);
        assertEquals("胎儿体重估算约：2.67kg", message(dialog()));
        ((EditText) fetus.findViewById(R.id.etCircumference)).setText("3o");
        // "3o" contains a letter, so the circumference is refused with a toast.
        click(fetus, R.id.btCount);
        assertEquals("腹围周长输入错误！", toast());
    }

    /** The femur typed first, then the other two: the button works. */
    @Test
    public void fetalWeightFemurFirst() throws Exception {
        FetusWeightCounterActivity fetus = launch(FetusWeightCounterActivity.class);
        ((EditText) fetus.findViewById(R.id.etFemur)).setText("7");
        ((EditText) fetus.findViewById(R.id.etBPD)).setText("9");
        ((EditText) fetus.findViewById(R.id.etCircumference)).setText("30");
        click(fetus, R.id.btCount);
        assertEquals("胎儿体重估算约：2.67kg", message(dialog()));
    }
}
