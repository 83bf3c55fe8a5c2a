/*
 * Static toast helper: init stores the application context and a typeface once, and show builds a
 * short toast and applies that typeface to the toast's own view tree through FontManager.
 */
package com.garmedex.scale.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Short toasts in the app typeface, from the application context set by init.
 */
public class ToastUtil {
	/**
	 * Set by init; until then every show call returns without doing anything.
	 */
	private static Context context;
	private static Typeface typeface;

	public static void init(Context appContext, Typeface tf) {
		context = appContext;
		typeface = tf;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	public static void show(String text) {
		if (context == null || text == null || text.equals("")) {
			return;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// The system draws text toasts itself on newer platforms, with no view of ours to set a face on.
		View view = toast.getView();
		if (view instanceof ViewGroup) {
			// changeFonts never uses its activity argument, so null is passed.
			FontManager.changeFonts((ViewGroup) view, null, typeface);
		}
		toast.show();
	}

	public static void show(int resId) {
		if (context == null) {
			return;
		}
		// Goes through show(String), so a string resource that is empty shows nothing.
		show(context.getString(resId));
	}
}
