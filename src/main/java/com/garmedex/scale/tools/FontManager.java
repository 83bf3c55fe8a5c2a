/*
 * Walks a view tree depth-first and sets one typeface on every TextView; getContentView gives the
 * layout root to start from.
 */
package com.garmedex.scale.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies one typeface to every TextView (Button and EditText included) under a view tree.
 */
public class FontManager {

	public static void changeFonts(ViewGroup root, Activity activity, Typeface typeface) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// TextView subclasses such as Button and EditText match here and are not searched
			// further.
			if (v instanceof TextView) {
				((TextView) v).setTypeface(typeface);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v, activity, typeface);
			}
		}
	}

	/**
	 * The root of the layout passed to setContentView.
	 */
	public static ViewGroup getContentView(Activity activity) {
		// android.R.id.content is the container the activity's layout goes into, and its first
		// child is that layout's root; before setContentView the result is null.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(0);
	}
}
