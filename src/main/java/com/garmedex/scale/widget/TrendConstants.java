package com.garmedex.scale.widget;

/**
 * Chart constants: colours set by FamilleApplication.initChartData, the user's BMI before
 * pregnancy and the standard BMI thresholds.
 */
public final class TrendConstants {

	public static int CHART_LINE_COLOR;
	public static int CHART_TEXT_COLOR;
	public static int CHART_TEXT_LIGHT_COLOR;

	/** 孕前 BMI */
	public static float BMI;

	/** 标准 BMI 分界：偏瘦 / 正常 / 超重 的上限 */
	public static final float[] STANDARD_BMI = { 18.5f, 24.9f, 29.9f };

	private TrendConstants() {
	}
}
