/*
 * Holds a reminder time and turns it into an AlarmManager alarm. getTimeInMillis fixes hour and
 * minute to the current date, schedule registers a one-shot wake-up broadcast for that moment, and
 * cancel removes it. The activate flag is only stored here; the caller decides from it whether to
 * schedule or cancel.
 */
package com.garmedex.scale.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * One weigh reminder (hour:minute, on or off). At most one is pending with AlarmManager at a
 * time: schedule and cancel use the same PendingIntent for AlarmNoticeReceiver.
 */
public class Alarm {
	private int hour;
	private int minute;
	private boolean activate;

	public Alarm() {
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public boolean isActivate() {
		return activate;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	/**
	 * Today at hour:minute:00.000, so equal times give equal values.
	 */
	public long getTimeInMillis() {
		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY takes 0-23. For example, hour 7 and minute 30 give 07:30:00.000 of the
		// current day, even when that moment has already passed.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Wakes the device at this time today and fires AlarmNoticeReceiver.
	 */
	public void schedule(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A one-shot set; because the PendingIntent always matches, a new call replaces the
		// reminder registered earlier.
		alarmManager.set(AlarmManager.RTC_WAKEUP, getTimeInMillis(), getPendingIntent(context));
	}

	/**
	 * Cancels the pending reminder, if any.
	 */
	public static void cancel(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Static because matching depends only on the intent and request code, not on any
		// instance's time.
		alarmManager.cancel(getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmNoticeReceiver.class);
		// The same component and request code 0 on every call make each result match the others,
		// which is how cancel finds what schedule registered.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
