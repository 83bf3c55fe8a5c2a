/*
 * Static helpers that convert dp and sp to pixels with the display metrics and check e-mail
 * addresses with a regex.
 */
package com.garmedex.scale.tools;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Unit conversion and input checks.
 */
public class AndroidUtil {
	/**
	 * Local part is alphanumeric runs, each optionally followed by one separator, ending with a
	 * letter or digit; domain labels may hold one inner hyphen; the last label is two or more
	 * letters (the rule RegisterActivity applies).
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");

	public static int dpToPx(double dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating, which rounds to the nearest pixel: 11 dp at density 1.5 is
		// 16.5, and 16.5 + 0.5 truncates to 17.
		return (int) (dp * density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		// scaledDensity follows the user's font-size setting, so the result changes with that
		// setting.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}

	public static boolean isEmail(String s) {
		// Null gives false; matches() needs the whole string to fit the pattern.
		return s != null && EMAIL.matcher(s).matches();
	}
}
