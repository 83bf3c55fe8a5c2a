/*
 * Static helpers used across screens. The typeface helpers read the shared typeface from
 * FamilleApplication through the application context, and cast the views they look up to TextView.
 * Other helpers open the scanner for a result, show or hide the soft keyboard, post one
 * replaceable upload notification and load avatar thumbnails through Universal Image Loader.
 */
package com.garmedex.scale.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.FamilleApplication;
import com.garmedex.scale.R;
import com.garmedex.scale.ScanQrcodeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Small UI helpers shared by screens: scanner start, keyboard, upload notification, avatars and
 * the app typeface.
 */
public class UIUtil {

	private static Typeface appTypeface(Context context) {
		// The cast works only when the application object is a FamilleApplication.
		return ((FamilleApplication) context.getApplicationContext()).typeface;
	}

	/**
	 * Opens the QR scanner; its result ("device" extra) comes back to the caller's
	 * onActivityResult with request code 1.
	 */
	public static void gotoScanQrCode(Context context) {
		// context must be an Activity, because the cast below is needed for
		// startActivityForResult; any other Context throws ClassCastException.
		Intent intent = new Intent(context, ScanQrcodeActivity.class);
		((Activity) context).startActivityForResult(intent, 1);
		((Activity) context).overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so any view attached to the window will do; flags are 0.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focuses the view now and asks for the keyboard after delayMillis, so the window can settle first.
	 */
	public static void showKeyboard(Context context, final EditText view, int delayMillis) {
		view.requestFocus();
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The Timer runs the task on its own background thread once delayMillis has passed.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				imm.showSoftInput(view, 0);
			}
		}, delayMillis);
	}

	/**
	 * Every call uses tag "tag" with id 1, so it replaces the previous upload notification. With
	 * isAutoCancel the notification is cancelled right after notify.
	 */
	public static void sendUploadNotification(Context context, int icon, String message, boolean isAutoCancel) {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// With a null content intent, a tap opens nothing; auto-cancel clears the notification
			// when it is tapped.
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(icon)
					.setTicker(message)
					.setWhen(System.currentTimeMillis())
					.setContentTitle("Famille")
					.setContentText(message)
					.setContentIntent(null)
					.setAutoCancel(true)
					.build();
			notificationManager.notify("tag", 1, notification);

			if (isAutoCancel) {
				notificationManager.cancel("tag", 1);
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so callers never see an exception.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the avatar at the middle size (200x200 thumbnail of the image service).
	 */
	public static void setMiddleAvatar(String url, ImageView iv) {
		// The query suffix asks the image service for a 200x200 thumbnail; ImageLoader loads it
		// and sets it on the view asynchronously.
		ImageLoader.getInstance().displayImage(url + "?imageView2/1/w/200/h/200", iv);
	}

	/**
	 * Same as setMiddleAvatar(url, iv); the flag changes nothing.
	 */
	public static void setMiddleAvatar(String url, ImageView iv, boolean flag) {
		setMiddleAvatar(url, iv);
	}

	/**
	 * Sets the text of a TextView in the activity, in the app typeface.
	 */
	public static void setText(Activity activity, int viewId, String text) {
		// Throws ClassCastException if the id names a view that is not a TextView, and
		// NullPointerException if the activity has no view with that id.
		TextView tv = (TextView) activity.findViewById(viewId);
		tv.setText(text);
		tv.setTypeface(appTypeface(activity));
	}

	/**
	 * The view is looked up in the activity, so activityContext must be an Activity.
	 */
	public static void setTypeface(int viewId, Context activityContext) {
		((TextView) ((Activity) activityContext).findViewById(viewId)).setTypeface(appTypeface(activityContext));
	}

	/**
	 * Searches under parent, e.g. a list row or a dialog view; context only supplies the typeface.
	 */
	public static void setTypeface(int viewId, Context context, View parent) {
		((TextView) parent.findViewById(viewId)).setTypeface(appTypeface(context));
	}

	/**
	 * Uses the given typeface rather than the app's; each view must be a TextView.
	 */
	public static void setTypeface(Typeface tf, View... views) {
		for (View v : views) {
			((TextView) v).setTypeface(tf);
		}
	}

	/**
	 * The app typeface is read once and applied to each id found in the activity.
	 */
	public static void setTypeface(Activity activity, int... ids) {
		Typeface tf = appTypeface(activity);
		for (int id : ids) {
			((TextView) activity.findViewById(id)).setTypeface(tf);
		}
	}

	/**
	 * Same as the Activity form, but searches under parent.
	 */
	public static void setTypeface(Context context, View parent, int... ids) {
		Typeface tf = appTypeface(context);
		for (int id : ids) {
			((TextView) parent.findViewById(id)).setTypeface(tf);
		}
	}
}
