/*
 * The Builder stores the message and a single button. build inflates the layout, applies the
 * activity's typeface, sets the message and wires btPositive through
 * CustomConfirmDialog.setButton, so it follows the same dismiss-then-listener rule. build is
 * generic and package-visible so CustomOneBtnDialog can supply its own dialog and layout. The
 * context must be a BaseActivity.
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
 * A message with a single button that closes the dialog and then runs its listener.
 * CustomOneBtnDialog shares this Builder.
 */
public class CustomMessageDialog extends Dialog {

	public CustomMessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomMessageDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Package-visible so CustomOneBtnDialog's Builder can use it in create.
		 */
		Context context;
		private String message;
		private String positiveButtonText;
		DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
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

		public CustomMessageDialog create() {
			return build(new CustomMessageDialog(context, R.style.customDialog), R.layout.message_dialog_layout);
		}

		/**
		 * Fills the given layout (tvMessage, btPositive) into the dialog.
		 */
		<T extends Dialog> T build(final T dialog, int layoutId) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(layoutId, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			FontManager.changeFonts((ViewGroup) layout, (BaseActivity) context, ((BaseActivity) context).getTypeface());
			((TextView) layout.findViewById(R.id.tvMessage)).setText(message);
			// A null button text keeps the label from the layout.
			CustomConfirmDialog.setButton((Button) layout.findViewById(R.id.btPositive), positiveButtonText, dialog,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
