/*
 * Pregnancy stage as a week count plus a day within that week.
 */
package com.garmedex.scale.model;

/**
 * 孕周：第几周第几天
 */
public class WeekAndDay {
	private int week;
	/** 0..6 */
	private int day;
	public int getWeek() {
		return week;
	}
	public void setWeek(int week) {
		this.week = week;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
}
