/*
 * Holds a set of one-shot state flags plus one counter as a plain mutable bean, with no logic
 * beyond getters and setters. Every boolean starts false and the counter starts at 0 until a
 * caller sets them. Nothing here loads, saves or validates values, so whatever component persists
 * or reads this object decides what each flag means and when it flips. The counter accepts any
 * int, including negative values.
 */
package com.garmedex.scale.model;

public class AppInfo {
	private boolean firstEnterApp;
	private boolean firstWeigh;
	private boolean checkVersion;
	private boolean weighDoneSoundTip;
	private boolean firstEnterBabyChart;
	private boolean firstEnterPregnantChart;
	private boolean firstEnterNormalChart;
	private boolean firstEnterPregnantWeigh;
	/**
	 * Plain int with no bounds or increment helper; callers read it, add to it and write it back
	 * through the setter.
	 */
	private int timesOfPregnantWeigh;
	
	/**
	 * Kept apart from the other flags but handled the same way: false by default and changed only
	 * through its setter.
	 */
	private boolean firstShowEntranceTip;
	
	public boolean isFirstEnterApp() {
		return firstEnterApp;
	}
	public void setFirstEnterApp(boolean firstEnterApp) {
		this.firstEnterApp = firstEnterApp;
	}
	public boolean isFirstWeigh() {
		return firstWeigh;
	}
	public void setFirstWeigh(boolean firstWeigh) {
		this.firstWeigh = firstWeigh;
	}
	public boolean isCheckVersion() {
		return checkVersion;
	}
	public void setCheckVersion(boolean checkVersion) {
		this.checkVersion = checkVersion;
	}
	public boolean isWeighDoneSoundTip() {
		return weighDoneSoundTip;
	}
	public void setWeighDoneSoundTip(boolean weighDoneSoundTip) {
		this.weighDoneSoundTip = weighDoneSoundTip;
	}
	public boolean isFirstEnterBabyChart() {
		return firstEnterBabyChart;
	}
	public void setFirstEnterBabyChart(boolean firstEnterBabyChart) {
		this.firstEnterBabyChart = firstEnterBabyChart;
	}
	public boolean isFirstEnterPregnantChart() {
		return firstEnterPregnantChart;
	}
	public void setFirstEnterPregnantChart(boolean firstEnterPregnantChart) {
		this.firstEnterPregnantChart = firstEnterPregnantChart;
	}
	public boolean isFirstEnterNormalChart() {
		return firstEnterNormalChart;
	}
	public void setFirstEnterNormalChart(boolean firstEnterNormalChart) {
		this.firstEnterNormalChart = firstEnterNormalChart;
	}
	public boolean isFirstEnterPregnantWeigh() {
		return firstEnterPregnantWeigh;
	}
	public void setFirstEnterPregnantWeigh(boolean firstEnterPregnantWeigh) {
		this.firstEnterPregnantWeigh = firstEnterPregnantWeigh;
	}
	public int getTimesOfPregnantWeigh() {
		return timesOfPregnantWeigh;
	}
	public void setTimesOfPregnantWeigh(int timesOfPregnantWeigh) {
		this.timesOfPregnantWeigh = timesOfPregnantWeigh;
	}
	public boolean isFirstShowEntranceTip() {
		return firstShowEntranceTip;
	}
	public void setFirstShowEntranceTip(boolean firstShowEntranceTip) {
		this.firstShowEntranceTip = firstShowEntranceTip;
	}
}
