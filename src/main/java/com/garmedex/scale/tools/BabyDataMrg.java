/*
 * Gives a baby's expected weight band for an age in days by linear interpolation between fixed
 * reference points. DAYS and the four weight arrays are parallel, so any edit must keep all five
 * the same length and in the same order.
 */
package com.garmedex.scale.tools;

/**
 * 宝宝精准值数据
 */
public class BabyDataMrg {
	/**
	 * 宝宝出生天数
	 * */
	public static final int[] DAYS = {0, 31, 61, 91, 121, 151, 181, 241, 301, 361, 451, 541, 631, 721, 901, 1081, 1261};
	
	/**
	 * 男-宝宝体重精准值下限，与DAYS一一对应
	 * */
	public static final float[] MALE_LOWS = {2.9f, 3.6f, 4.3f, 5.0f, 5.7f, 6.3f,
		 6.9f, 7.8f, 8.6f, 9.1f, 9.8f, 10.3f, 10.8f, 11.2f, 12.1f, 13.0f, 13.9f};
	/**
	 * 男-宝宝体重精准值上限，与DAYS一一对应
	 * */
	public static final float[] MALE_UPS = {3.8f, 5.0f, 6.0f, 6.9f, 7.6f, 8.2f,
		 8.8f, 9.8f, 10.6f, 11.3f, 12.0f, 12.7f, 13.3f, 14.0f, 15.3f, 16.4f, 17.6f};
	
	/**
	 * 女-宝宝体重精准值下限，与DAYS一一对应
	 * */
	public static final float[] FEMALE_LOWS = {2.7f, 3.4f, 4.0f, 4.7f, 5.3f, 5.8f,
		 6.3f, 7.2f, 7.9f, 8.5f, 9.1f, 9.7f, 10.2f, 10.6f, 11.7f, 12.6f, 13.5f};
	/**
	 * 女-宝宝体重精准值上限，与DAYS一一对应
	 * */
	public static final float[] FEMALE_UPS = {3.6f, 4.5f, 5.4f, 6.2f, 6.9f, 7.5f,
		 8.1f, 9.1f, 9.9f, 10.6f, 11.3f, 12.0f, 12.6f, 13.2f, 14.7f, 16.1f, 17.2f};
	
	/**
	 * 获取宝宝的体重最小精准值与最大精准值*/
	public static Range getRange(int indexDays, boolean male){
		Range range = new Range();
		// Ages below 0 or from 1261 on match no interval and return low and up both 0.
		for (int i=0; i<DAYS.length-1; i++) {
			if (indexDays>=DAYS[i] && indexDays<DAYS[i+1]) {
				if (male) {
					// The divisor is the interval length minus one, so the last day reaches the
					// next point; e.g. a boy at day 15 gets low 2.9 + 0.7×15/30 = 3.25 and up 3.8
					// + 1.2×15/30 = 4.4.
					range.low = MALE_LOWS[i] + (MALE_LOWS[i+1] - MALE_LOWS[i]) * (indexDays-DAYS[i]) / (DAYS[i+1]-DAYS[i]-1);
					range.up = MALE_UPS[i] + (MALE_UPS[i+1] - MALE_UPS[i]) * (indexDays-DAYS[i]) / (DAYS[i+1]-DAYS[i]-1);
				} else {
					range.low = FEMALE_LOWS[i] + (FEMALE_LOWS[i+1] - FEMALE_LOWS[i]) * (indexDays-DAYS[i]) / (DAYS[i+1]-DAYS[i]-1);
					range.up = FEMALE_UPS[i] + (FEMALE_UPS[i+1] - FEMALE_UPS[i]) * (indexDays-DAYS[i]) / (DAYS[i+1]-DAYS[i]-1);
				}
			}
		}
		return range;
	}
	/**
	 * 宝宝体重精准值值的范围
	 * */
	public static class Range {
		/** 最小值 */
		public float low;
		/** 最大值 */
		public float up;
	}
}
