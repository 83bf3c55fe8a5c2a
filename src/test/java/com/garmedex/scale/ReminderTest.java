/*
 * Tests weighing reminders on ScaleAlarmActivity with the local clock fixed near 12:30: the
 * @Before shifts the default time zone, not the clock, and the @After restores it. rows reads the
 * three list rows as text and pick and switchRow drive the list as a user would. scheduled reads
 * the pending alarm from Robolectric's ShadowAlarmManager, so each test compares what the list
 * shows with what is scheduled. store saves switched-on reminders straight through AlarmMrg for
 * tests that start from saved reminders rather than from the screen.
 */
package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garmedex.scale.alarm.Alarm;
import com.garmedex.scale.alarm.AlarmMrg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Weighing reminders set on ScaleAlarmActivity, fired by AlarmNoticeReceiver, rescheduled after a reboot. */
@RunWith(AppRunner.class)
public class ReminderTest extends AppTest {
    /**
     * TimeZone.setDefault is JVM-wide, so the zone found at start is kept and restored; otherwise
     * later tests would run in the shifted zone.
     */
    private TimeZone zone;

    /** The reminders are times of today: the tests run at a local time of 12:30, whatever the hour. */
    @Before
    public void halfPastTwelve() {
        zone = TimeZone.getDefault();
        localTime(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to about hour:30 today by choosing the time zone. */
    private static void localTime(int hour) {
        // Minutes since midnight UTC, because currentTimeMillis counts from the epoch regardless
        // of zone.
        long minutesOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset is the target minute of day minus the current UTC one. With UTC at 03:10
        // (190) and hour 12, it is 750 - 190 = 560 minutes; at UTC 20:00 (1200) it is -450. Both
        // give a local 12:30.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + 30 - minutesOfDay) * 60000), "Test"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Millis of hour:00:00.000 today in the default zone, so the expected trigger follows the
     * shifted zone.
     */
    private static long today(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** When the pending reminder goes off, or -1. */
    private static long scheduled() {
        // The first alarm the shadow holds, if any; -1 means nothing is scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.getTriggerAtMs();
    }

    private static View row(ScaleAlarmActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Asks the adapter for a fresh row view, so the text reflects the adapter's data even when
        // the list has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows as shown: time, and + when switched on. */
    private static String rows(ScaleAlarmActivity activity) {
        StringBuilder shown = new StringBuilder();
        // Assumes the screen always lists exactly three reminders.
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            // A selected rlSwitch means the reminder is on, shown as "+"; the final trim drops the
            // trailing space.
            shown.append(((TextView) row.findViewById(R.id.tvTime)).getText()).append(row.findViewById(R.id.rlSwitch).isSelected() ? "+ " : "- ");
        }
        return shown.toString().trim();
    }

    /** Taps a row, turns the time picker to hour:00 and confirms. */
    private static void pick(ScaleAlarmActivity activity, int position, int hour) {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, position, 0);
        // Lets the picker appear before its wheels are set.
        ShadowLooper.idleMainLooper();
        TimePicker picker = activity.findViewById(R.id.time);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(0);
        click(activity, R.id.ivRight);
        // One second of looper time lets the picker slide away and the choice be saved and
        // scheduled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void switchRow(ScaleAlarmActivity activity, int position) {
        row(activity, position).findViewById(R.id.rlSwitch).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void store(int... hoursOn) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (int hour : hoursOn) {
            Alarm alarm = new Alarm();
            alarm.setHour(hour);
            alarm.setActivate(true);
            alarms.add(alarm);
        }
        AlarmMrg.saveAlarms(app(), alarms);
    }

    @Test
    public void threeRemindersAreSetWithThePickerAndSwitchedOnAndOff() {
        ScaleAlarmActivity activity = launch(ScaleAlarmActivity.class);
        // The three default reminders start at 7, 14 and 19 o'clock, all off.
        assertEquals("07:00- 14:00- 19:00-", rows(activity));

        // Setting the 19:00 row to 13 switches it on and the list re-sorts it into the middle. At
        // 12:30 its first trigger is 13:00 today.
        pick(activity, 2, 13);
        assertEquals("07:00- 13:00+ 14:00-", rows(activity));
        assertEquals(today(13), scheduled());

        // Row 2 is now 14:00 and row 1 is 13:00: switching 14:00 on and 13:00 off leaves 14:00 as
        // the next alarm. The relaunch shows the state was saved.
        switchRow(activity, 2);
        switchRow(activity, 1);
        assertEquals("07:00- 13:00- 14:00+", rows(activity));
        assertEquals(today(14), scheduled());
        assertEquals("07:00- 13:00- 14:00+", rows(launch(ScaleAlarmActivity.class)));
    }

    @Test
    public void aTimeAnotherSlotHasIsRefused() {
        ScaleAlarmActivity activity = launch(ScaleAlarmActivity.class);
        // 14:00 already belongs to row 1, so giving it to row 0 is refused: the rows stay the same
        // and nothing is scheduled.
        pick(activity, 0, 14);
        assertEquals("不能重复设置", ShadowToast.getTextOfLatestToast());
        assertEquals("07:00- 14:00- 19:00-", rows(activity));
        assertEquals(-1, scheduled());
    }

    @Test
    public void aReminderNotifiesOpensTheAppAndSchedulesTheNextOne() throws Exception {
        // With all three on at 12:30, 07:00 has passed today, so 13:00 is next.
        store(7, 13, 19);
        AlarmMrg.startAlarm(app());
        assertEquals(today(13), scheduled());

        // Moving to 13:30 before firing makes 19:00 the next reminder once the receiver
        // reschedules.
        localTime(13);
        // Sending the alarm's PendingIntent delivers its broadcast; idling the main looper lets
        // the receiver run.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        Notification notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("打开Famille来秤量您的体重吧！", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(StartActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(today(19), scheduled());
    }

    @Test
    public void aRebootSchedulesTheStoredReminderAgain() {
        store(7, 13, 19);
        // The boot broadcast alone must put the saved 13:00 reminder back on the alarm manager.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(today(13), scheduled());
    }

    @Test
    public void aSecondTapBeforeThePickerSlidesUpOpensItOnce() {
        // The first tap is not idled, so pick's tap on row 1 comes before the picker opens. Only
        // row 1 (14:00) takes the 8:00 time, so one picker opened.
        ScaleAlarmActivity activity = launch(ScaleAlarmActivity.class);
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        pick(activity, 1, 8);
        assertEquals("07:00- 08:00+ 19:00-", rows(activity));
    }

    @Test
    public void withoutBlurThePickerHasNoBackdropPicture() {
        ScaleAlarmActivity activity = launch(ScaleAlarmActivity.class);
        // With blur off, the picker's backdrop ImageView stays without a drawable.
        activity.setNeedBlur(false);
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, ((android.widget.ImageView) activity.findViewById(R.id.ivPhoto)).getDrawable());
    }
}
