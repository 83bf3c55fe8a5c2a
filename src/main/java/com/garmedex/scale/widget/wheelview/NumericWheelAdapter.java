package com.garmedex.scale.widget.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Number adapter of the age wheel: the numbers minValue..maxValue and the text style
 * WheelVerticalView draws them with.
 */
public class NumericWheelAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private Typeface textTypeface;
	// 单位 sp
	private int textSize = 24;
	private int textColor = Color.BLACK;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public void setTextTypeface(Typeface typeface) {
		this.textTypeface = typeface;
	}

	/**
	 * @param textSize 文字大小（sp）
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	int getItemsCount() {
		return maxValue - minValue + 1;
	}

	String getItemText(int index) {
		return String.valueOf(minValue + index);
	}

	Typeface getTextTypeface() {
		return textTypeface;
	}

	float getTextSizePx() {
		return textSize * context.getResources().getDisplayMetrics().scaledDensity;
	}

	int getTextColor() {
		return textColor;
	}
}
