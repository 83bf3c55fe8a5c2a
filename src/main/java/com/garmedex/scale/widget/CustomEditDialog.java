package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CustomEditDialog extends Dialog {

	public CustomEditDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomEditDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		Context context;
		private String title;
		private String content;

		private String hint;

		private String positiveButtonText;
		private String negativeButtonText;
		private boolean needKeyboard;

		private int delay;
		CustomClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;

		/**
		 * Fields left null hide the title and the positive button, and leave the hint and content
		 * empty.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog content text
		 * @param content
		 * @return
		 */
		public Builder setContent(String content) {
			this.content = content;
			return this;
		}

		/**
		 * set delay time to show keyboard 
		 * @param delay
		 * @return
		 */
		public Builder setDelay(int delay) {
			this.delay = delay;
			return this;
		}

		/**
		 * whether need open keyboard or not
		 * @param need
		 * @return
		 */
		public Builder setNeedKeyBoard(boolean need) {
			this.needKeyboard = need;
			return this;
		}

		/**
		 * set hint content of edit text
		 * @param hint
		 * @return
		 */
		public Builder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText, CustomClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */

		public Builder setPositiveButton(String positiveButtonText, CustomClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public CustomEditDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the customDialog style
			final CustomEditDialog dialog = new CustomEditDialog(context, R.style.customDialog);
			View layout = inflater.inflate(R.layout.dialog_edit, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The context must be a BaseActivity; its typeface is applied to the whole layout.
			FontManager.changeFonts((ViewGroup) layout, (BaseActivity) context, ((BaseActivity) context).getTypeface());
			// set the dialog title
			if (title != null) {
				((TextView) layout.findViewById(R.id.tvTitle)).setText(title);
			} else {
				// if no title set
				layout.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			}
			final EditText etContent = (EditText) layout.findViewById(R.id.etContent);
			if (hint != null) {
				etContent.setHint(hint);
			}
			if (content != null) {
				etContent.setText(content);
				// Prefilled text puts the cursor at its end.
				etContent.setSelection(content.length());
			}
			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.btPositive)).setText(positiveButtonText);
				((Button) layout.findViewById(R.id.btPositive)).setOnClickListener(new View.OnClickListener() {
					// The dialog is dismissed and the keyboard hidden before the listener runs.
					// The listener gets the EditText itself and reads its text.
					public void onClick(View v) {
						dialog.dismiss();
						UIUtil.hideKeyboard(context, etContent);
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(dialog, etContent);
						}
					}
				});
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.btPositive).setVisibility(View.GONE);
			}
			// The negative button is always shown and always dismisses. Its text is replaced only
			// when one was given; otherwise the layout's own text stays.
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.btNegative)).setText(negativeButtonText);
			}
			((Button) layout.findViewById(R.id.btNegative)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					UIUtil.hideKeyboard(context, etContent);
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
			// The keyboard request waits 350 ms by default, and a delay of zero or less keeps that
			// default. create() returns before the dialog is shown, so asking at once would find
			// no window. The request runs on the Timer's thread, which the task then ends.
			int time = 350;
			if (delay > 0) {
				time = delay;
			}
			if (needKeyboard) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etContent, 0);
						timer.cancel();
					}
				}, time);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}

	public interface CustomClickListener {

		/**
		 * Called after the dialog is dismissed, with the field that holds the entered text.
		 */
		public void onClick(DialogInterface dialog, EditText etContent);

	}
}
