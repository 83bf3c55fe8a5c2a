/*
 * Holds the corners of one band to draw on a weight chart: an X span with a lower and an upper Y
 * value at each end. It only stores values; nothing checks that start lies before end or that the
 * lower Y stays below the upper Y.
 */
package com.garmedex.scale.model;

/**
 * 绘制称重区域坐标
 */
public class WeightRange {
	/**开始位置X*/
	private int startX;
	/**开始位置下限Y*/
	private float startLowY;
	/**开始位置上限Y*/
	private float startUpY;
	/**结束位置X*/
	private int endX;
	/**结束位置下限Y*/
	private float endLowY;
	/**结束位置上限Y*/
	private float endUpY;
	public int getStartX() {
		return startX;
	}
	public void setStartX(int startX) {
		this.startX = startX;
	}
	public float getStartLowY() {
		return startLowY;
	}
	public void setStartLowY(float startLowY) {
		this.startLowY = startLowY;
	}
	public float getStartUpY() {
		return startUpY;
	}
	public void setStartUpY(float startUpY) {
		this.startUpY = startUpY;
	}
	public int getEndX() {
		return endX;
	}
	public void setEndX(int endX) {
		this.endX = endX;
	}
	public float getEndLowY() {
		return endLowY;
	}
	public void setEndLowY(float endLowY) {
		this.endLowY = endLowY;
	}
	public float getEndUpY() {
		return endUpY;
	}
	public void setEndUpY(float endUpY) {
		this.endUpY = endUpY;
	}
}
