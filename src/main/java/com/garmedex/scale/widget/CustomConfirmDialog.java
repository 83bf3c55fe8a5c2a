/*
 * The Builder collects the title, message, button texts and listeners, and the red flag. build
 * inflates a layout, applies the activity's typeface, fills the views and wires both buttons
 * through setButton. build is generic and package-visible, so subclasses can pass their own dialog
 * instance and a layout with the same view ids. The context must be a BaseActivity, because it is
 * cast to get the typeface.
 */
package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.FontManager;

/**
 * A message, an optional title and two buttons (cancel and confirm).
 * CustomThreeBtnDialog extends it and its Builder.
 */
public class CustomConfirmDialog extends Dialog {

	public CustomConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomConfirmDialog(Context context) {
		super(context);
	}

	/**
	 * Setters only store values; nothing touches views until create.
	 */
	public static class Builder {

		Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		/** 确定按钮文字是否为红色 */
		private boolean isRed;
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setRed(boolean isRed) {
			this.isRed = isRed;
			return this;
		}

		/**
		 * A null listener only closes the dialog.
		 */
		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomConfirmDialog create() {
			return build(new CustomConfirmDialog(context, R.style.customDialog), R.layout.confirm_dialog_layout);
		}

		/**
		 * Fills the given layout (tvTitle, tvMessage, btPositive, btNegative) into the dialog.
		 */
		<T extends Dialog> T build(final T dialog, int layoutId) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(layoutId, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			FontManager.changeFonts((ViewGroup) layout, (BaseActivity) context, ((BaseActivity) context).getTypeface());
			// A null title hides the title view with GONE, so it takes up no space.
			if (title != null) {
				((TextView) layout.findViewById(R.id.tvTitle)).setText(title);
			} else {
				layout.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.tvMessage)).setText(message);
			Button btPositive = (Button) layout.findViewById(R.id.btPositive);
			// Without the flag, the button keeps the colour from the layout.
			if (isRed) {
				btPositive.setTextColor(context.getResources().getColor(R.color.red_txt));
			}
			setButton(btPositive, positiveButtonText, dialog, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton((Button) layout.findViewById(R.id.btNegative), negativeButtonText, dialog,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}
	}

	/**
	 * The button dismisses the dialog, then runs its listener. A null text keeps the button's.
	 */
	static void setButton(Button button, String text, final Dialog dialog,
			final DialogInterface.OnClickListener listener, final int which) {
		if (text != null) {
			button.setText(text);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is already closing when the listener runs; which tells a shared
				// listener which button was pressed.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
	}
}
