/*
 * create first runs the shared confirm build on three_btn_dialog_layout. It then makes the message
 * scrollable, wires btCancel to the third listener with BUTTON_NEUTRAL and sends cancelling to
 * that listener too. The layout must contain btCancel besides the confirm dialog's ids.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.garmedex.scale.R;

/**
 * A CustomConfirmDialog with a (possibly long, scrollable) message and a third button, whose text
 * comes from the layout. Cancelling with the back key counts as the third button,
 * so the caller's flow always goes on.
 */
public class CustomThreeBtnDialog extends CustomConfirmDialog {

	public CustomThreeBtnDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomThreeBtnDialog(Context context) {
		super(context);
	}

	public static class Builder extends CustomConfirmDialog.Builder {

		/**
		 * May stay null; then btCancel and the back key only close the dialog.
		 */
		DialogInterface.OnClickListener thirdButtonClickListener;

		public Builder(Context context) {
			super(context);
		}

		/** Returns this Builder, so setThirdButtonClickListener can follow in a chain. */
		@Override
		public Builder setTitle(String title) {
			super.setTitle(title);
			return this;
		}

		/** Returns this Builder, so setThirdButtonClickListener can follow in a chain. */
		@Override
		public Builder setMessage(String message) {
			super.setMessage(message);
			return this;
		}

		public Builder setThirdButtonClickListener(DialogInterface.OnClickListener listener) {
			this.thirdButtonClickListener = listener;
			return this;
		}

		@Override
		public CustomThreeBtnDialog create() {
			final CustomThreeBtnDialog dialog = build(new CustomThreeBtnDialog(context, R.style.customDialog),
					R.layout.three_btn_dialog_layout);
			// Long release notes scroll inside the message view.
			((TextView) dialog.findViewById(R.id.tvMessage)).setMovementMethod(new ScrollingMovementMethod());
			// A null text keeps btCancel's label from the layout; a click dismisses the dialog,
			// then calls the listener.
			CustomConfirmDialog.setButton((Button) dialog.findViewById(R.id.btCancel), null, dialog,
					thirdButtonClickListener, DialogInterface.BUTTON_NEUTRAL);
			// A dismiss from a button doesn't fire the cancel listener, so each way of closing
			// calls the third listener at most once.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (thirdButtonClickListener != null) {
						// Passes the dialog itself rather than d, so the listener gets the same
						// object as on a button click.
						thirdButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				}
			});
			return dialog;
		}
	}
}
