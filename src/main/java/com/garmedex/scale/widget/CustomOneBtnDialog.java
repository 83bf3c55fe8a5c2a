/*
 * Reuses CustomMessageDialog.Builder, but create builds a CustomOneBtnDialog on
 * onebtn_dialog_layout, which must contain tvMessage and btPositive.
 */
package com.garmedex.scale.widget;

import android.content.Context;

import com.garmedex.scale.R;

/**
 * One-button dialog: the same message and button as CustomMessageDialog, on its own layout.
 */
public class CustomOneBtnDialog extends CustomMessageDialog {

	public CustomOneBtnDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomOneBtnDialog(Context context) {
		super(context);
	}

	public static class Builder extends CustomMessageDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public CustomOneBtnDialog create() {
			// Because build is generic, it returns CustomOneBtnDialog without a cast.
			return build(new CustomOneBtnDialog(context, R.style.customDialog), R.layout.onebtn_dialog_layout);
		}
	}
}
