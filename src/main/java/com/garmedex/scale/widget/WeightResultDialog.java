/*
 * Builds the weighing-result dialog through a chained Builder. The setters only store the texts
 * and listeners. create() then inflates the layout into a dialog with the customDialog theme,
 * gives the main labels the activity's typeface and copies in each text that was set. The inflated
 * views are kept in public Builder fields, so they are null until create() has run and can be
 * changed by the caller afterwards.
 */
package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.UIUtil;

public class WeightResultDialog extends Dialog {

	public WeightResultDialog(Context context, int theme) {
		super(context, theme);
	}

	public WeightResultDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private Context context;
		private String resultText;
		private String offsetText;
		private String chartText;
		private String analysisText;
		private DialogInterface.OnClickListener
				positiveButtonClickListener,
				negativeButtonClickListener;

		// 重新称
		public LinearLayout llReWeigh;
		// 保存数据
		public LinearLayout llSaveData;

		public TextView tvOffsetText;
		public TextView tvIconOffset;
		public View vLineOffset;
		public TextView tvChartText;
		public TextView tvResultText;
		// 分析文字
		public TextView tvAnalysisText;
		public View rlAnalysis;
		public TextView tvCalText;
		public ImageView ivResultStatus;

		/**
		 * The context must be a BaseActivity, because create() casts it to one to read the
		 * typeface; any other Context fails there with a ClassCastException.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 */
		public Builder setResultText(String resultText) {
			// Each setter returns the same builder so calls can be chained. A null value leaves
			// the layout's own text in place, because create() skips null texts.
			this.resultText = resultText;
			return this;
		}

		public Builder setOffsetText(String offsetText) {
			this.offsetText = offsetText;
			return this;
		}

		public Builder setChartText(String chartText) {
			this.chartText = chartText;
			return this;
		}

		public Builder setAnalysisText(String analysisText) {
			this.analysisText = analysisText;
			return this;
		}

		/**
		 * Set the positive button listener
		 */
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button listener
		 */
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public WeightResultDialog create() {
			// Texts are copied into the views only here, so a setter called after create() has no
			// effect on the dialog already built.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final WeightResultDialog dialog = new WeightResultDialog(context,
					R.style.customDialog);
			View layout = inflater.inflate(R.layout.weight_result_dailog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			rlAnalysis = layout.findViewById(R.id.rlAnalysis);

			// All the views below share this typeface, fetched once from the hosting activity.
			final Typeface tf = ((BaseActivity) context).getTypeface();
			tvResultText = (TextView)layout.findViewById(R.id.tvResultText);
			tvResultText.setTypeface(tf);
			if (resultText != null)
				tvResultText.setText(resultText);
			tvOffsetText = (TextView)layout.findViewById(R.id.tvOffsetText);
			tvOffsetText.setTypeface(tf);
			tvIconOffset = (TextView)layout.findViewById(R.id.tvIconOffset);
			vLineOffset = layout.findViewById(R.id.vLineOffset);
			if (offsetText != null)
				tvOffsetText.setText(offsetText);
			tvChartText = (TextView)layout.findViewById(R.id.tvChartText);
			tvChartText.setTypeface(tf);
			if (chartText != null)
				tvChartText.setText(chartText);
			tvAnalysisText = (TextView)layout.findViewById(R.id.tvAnalysisText);
			tvAnalysisText.setTypeface(tf);
			if (analysisText != null)
				tvAnalysisText.setText(analysisText);

			tvCalText = (TextView)layout.findViewById(R.id.tvCalText);
			tvCalText.setTypeface(tf);

			UIUtil.setTypeface(context, layout,
					new int[] { R.id.tvWeightAnalysis, R.id.tvReWeigh,
							R.id.tvSaveData, R.id.tvAdjustText });

			// The re-weigh and save-data rows are exposed as fields; create() attaches no click
			// handler to them itself.
			llReWeigh = (LinearLayout)layout.findViewById(R.id.llReWeigh);
			llSaveData = (LinearLayout)layout.findViewById(R.id.llSaveData);
			ivResultStatus = (ImageView) layout.findViewById(R.id.ivResultStatus);

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
