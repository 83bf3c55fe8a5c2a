/*
 * Reads and writes app-wide settings in a private SharedPreferences file named by APP_CONFIG. init
 * copies a fixed set of keys into a fresh AppInfo and hands it to the UserInfoMrg singleton, so
 * that object reflects storage only as of the last init. The typed put and get overloads reach the
 * same file directly by key. A value written with put is not pushed into the held AppInfo, so code
 * reading AppInfo sees it only after init runs again.
 */
package com.garmedex.scale.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmedex.scale.model.AppInfo;

/**
 * App-wide flags and settings (first-run masks, alarms, last weights). They live in their own
 * preferences file, so UserInfoMrg.clear() on logout leaves them alone.
 */
public class AppInfoMrg {
	public static final String APP_CONFIG = "app_config";

	/**
	 * Loads the stored flags into a new AppInfo held by UserInfoMrg. Each "first ..." flag is true
	 * until the screen that shows it clears it.
	 */
	public static void init(Context context) {
		SharedPreferences pref = getPref(context);
		AppInfo appInfo = new AppInfo();
		appInfo.setFirstEnterApp(pref.getBoolean("first_enter_app", true));
		appInfo.setFirstWeigh(pref.getBoolean("first_weigh", true));
		appInfo.setCheckVersion(pref.getBoolean("check_version", true));
		// The sound tip is the one flag here that defaults to off.
		appInfo.setWeighDoneSoundTip(pref.getBoolean("weigh_done_sound_tip", false));
		appInfo.setFirstEnterBabyChart(pref.getBoolean("first_enter_baby_chart_page", true));
		// Writers must use this exact key spelling, or init keeps reading the default true.
		appInfo.setFirstEnterPregnantChart(pref.getBoolean("first_enter_pregant_chart_page", true));
		appInfo.setFirstEnterNormalChart(pref.getBoolean("first_enter_normal_chart_page", true));
		appInfo.setFirstEnterPregnantWeigh(pref.getBoolean("first_enter_pregnant_weigh_page", true));
		// The only numeric key loaded: a count starting at 0 rather than a first-run flag.
		appInfo.setTimesOfPregnantWeigh(pref.getInt("times_of_pregnant_weigh", 0));
		appInfo.setFirstShowEntranceTip(pref.getBoolean("first_show_entrance_tip", true));
		// Replaces whatever AppInfo was held before, so earlier references no longer track the
		// current one.
		UserInfoMrg.getInstance().setAppInfo(appInfo);
	}

	/**
	 * The platform returns one shared instance per file name, so all these calls work on the same
	 * in-memory map.
	 */
	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	public static void put(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putBoolean(key, value);
		// commit writes the file before returning and blocks the calling thread while it does.
		editor.commit();
	}

	public static void put(Context context, String key, int value) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void put(Context context, String key, float value) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Each get reads by key with the given fallback. Reading a key that was stored with a
	 * different type throws ClassCastException.
	 */
	public static boolean get(Context context, String key, boolean defValue) {
		return getPref(context).getBoolean(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return getPref(context).getInt(key, defValue);
	}

	public static float get(Context context, String key, float defValue) {
		return getPref(context).getFloat(key, defValue);
	}
}
