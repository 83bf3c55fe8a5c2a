/*
 * Picks one of four MIN/MAX offset tables from the logged-in user's BMI. It then interpolates that
 * table linearly at a given week and at the week after. The stored weight and height are each
 * divided by 1000 before BMI is computed and passed to FloatUtil.getN_PointFloat. The table rows
 * line up one to one with the six WEEK breakpoints.
 */
package com.garmedex.scale.tools;

import android.graphics.PointF;

import com.garmedex.scale.config.UserInfoMrg;

public class GravidaDataUtil {
	public static final int[] FETUS_WEIGHT = { 5, 8, 12, 16, 25, 50, 80, 100,
			150, 200, 260, 300, 350, 455, 540, 700, 910, 1000, 1100, 1250,
			1350, 1600, 1800, 2000, 2280, 2500, 2750, 2950, 3100, 3250, 3400 };

	public static final int[] WEEK = { 0, 8, 12, 20, 30, 40 };

	/**
	 * WEEK, MIN, MAX
	 */
	public static final PointF[] OFFSET_WEIGHT_0 = { new PointF(0f, 0f),
			new PointF(0f, 1.5f), new PointF(1f, 3f),
			new PointF(3.75f, 5.4f), new PointF(8.8f, 12.672f),
			new PointF(12.5f, 18f) };

	public static final PointF[] OFFSET_WEIGHT_1 = { new PointF(0f, 0f),
			new PointF(0f, 1.5f), new PointF(1f, 3f),
			new PointF(3.45f, 4.8f), new PointF(8.096f, 11.264f),
			new PointF(11.5f, 16f) };

	public static final PointF[] OFFSET_WEIGHT_2 = { new PointF(0f, 0f),
			new PointF(0f, 1.5f), new PointF(1f, 3f), new PointF(2.1f, 3.45f),
			new PointF(4.928f, 8.096f), new PointF(7f, 11.5f) };

	public static final PointF[] OFFSET_WEIGHT_3 = { new PointF(0f, 0f),
			new PointF(0f, 1.5f), new PointF(1f, 3f), new PointF(1.5f, 2.7f),
			new PointF(3.52f, 6.336f), new PointF(5f, 9f) };

	/**
	 * Returns two points, for week and week + 1. In each point x is the interpolated MIN
	 * and y the interpolated MAX. The table is picked by BMI. For weeks outside 0..40 the loop
	 * ends with next = 5, and both points stay (0,0).
	 */
	public static PointF[] getWeekPointF(int week) {
		PointF[] table = OFFSET_WEIGHT_0;

		float bodyWeight = UserInfoMrg.getInstance().getLoginInfo()
				.getScale_info().getWeight_before_born();
		bodyWeight = bodyWeight / 1000f;
		float bodyHeight = UserInfoMrg.getInstance().getLoginInfo()
				.getScale_info().getHeight();
		bodyHeight = bodyHeight / 1000f;

		// Example: stored values 60000 and 1650 give 60 / 1.65², about 22.0, which selects
		// OFFSET_WEIGHT_1.
		float bmi = bodyWeight / (bodyHeight * bodyHeight);
		bmi = FloatUtil.getN_PointFloat(bmi, 1);
		if (bmi < 18.5f) {
			// 偏瘦
			table = OFFSET_WEIGHT_0;
		} else if (bmi >= 18.5 && bmi <= 24.9f) {
			// 标准正常
			table = OFFSET_WEIGHT_1;
		} else if (bmi >= 25 && bmi <= 29.9f) {
			// 偏胖
			table = OFFSET_WEIGHT_2;
		} else {
			// 肥胖
			table = OFFSET_WEIGHT_3;
		}

		PointF[] point = new PointF[2];
		int next = 0;
		// Finds the first segment that holds week; a boundary week such as 20 matches segment
		// 12..20 first, so next is 2.
		for (next = 0; next < WEEK.length - 1; next++) {
			if (week >= WEEK[next] && week <= WEEK[next + 1])
				break;
		}
		// Both points use the segment chosen for week, so point[1] extends that segment's line
		// even when week+1 lies in the next segment.
		for (int i = 0; i < point.length; i++) {
			PointF point_t = new PointF();
			point[i] = point_t;
			if (next + 1 < WEEK.length) {
				// Two-point line through (WEEK[next], table[next]) and (WEEK[next+1],
				// table[next+1]); for OFFSET_WEIGHT_1 at week 25, x = (-4.646*25 + 20*8.096 -
				// 30*3.45) / -10 = 5.773, the midpoint of 3.45 and 8.096.
				point_t.x = ((table[next].x - table[next + 1].x)
						* (week + i) + WEEK[next]
						* table[next + 1].x - WEEK[next + 1]
						* table[next].x)
						/ (WEEK[next] - WEEK[next + 1]);
				point_t.y = ((table[next].y - table[next + 1].y)
						* (week + i) + WEEK[next]
						* table[next + 1].y - WEEK[next + 1]
						* table[next].y)
						/ (WEEK[next] - WEEK[next + 1]);
			}
		}

		return point;
	}
}
