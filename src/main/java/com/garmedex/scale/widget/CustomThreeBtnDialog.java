package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.FontManager;

/**
 * Title, a (possibly long, scrollable) message and three buttons: positive, negative and a third
 * one whose text comes from the layout. Cancelling with the back key counts as the third button,
 * so the caller's flow always goes on.
 */
public class CustomThreeBtnDialog extends Dialog {

	public CustomThreeBtnDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomThreeBtnDialog(Context context) {
		super(context);
	}

	public static class Builder {

		Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;
		DialogInterface.OnClickListener thirdButtonClickListener;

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

		public Builder setThirdButtonClickListener(DialogInterface.OnClickListener listener) {
			this.thirdButtonClickListener = listener;
			return this;
		}

		public CustomThreeBtnDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomThreeBtnDialog dialog = new CustomThreeBtnDialog(context, R.style.customDialog);
			View layout = inflater.inflate(R.layout.three_btn_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			FontManager.changeFonts((ViewGroup) layout, (BaseActivity) context, ((BaseActivity) context).getTypeface());
			if (title != null) {
				((TextView) layout.findViewById(R.id.tvTitle)).setText(title);
			} else {
				layout.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			}
			TextView tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
			tvMessage.setText(message);
			// Long release notes scroll inside the message view.
			tvMessage.setMovementMethod(new ScrollingMovementMethod());
			CustomConfirmDialog.setButton((Button) layout.findViewById(R.id.btPositive), positiveButtonText, dialog,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			CustomConfirmDialog.setButton((Button) layout.findViewById(R.id.btNegative), negativeButtonText, dialog,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			CustomConfirmDialog.setButton((Button) layout.findViewById(R.id.btCancel), null, dialog,
					thirdButtonClickListener, DialogInterface.BUTTON_NEUTRAL);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (thirdButtonClickListener != null) {
						thirdButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
