/*
 * Getter and setter pairs over static fields. The counts are one set of values per process,
 * whichever instance is used.
 */
package com.garmedex.scale.model;

/**
 * 当前用户的基础信息（好友数、申请数）。
 * 调用处每次都 new 一个再改，所以数据由所有实例共享。
 */
public class BaseInfo {
	private static int uid;
	private static String name;
	/** 家庭成员数 */
	private static int fmembers;
	/** 待处理的申请数 */
	private static int applynum;
	public int getUid() {
		return uid;
	}
	public String getName() {
		return name;
	}
	public int getFmembers() {
		return fmembers;
	}
	public void setFmembers(int fmembers) {
		// Writes the class-wide field, so the value outlives this instance.
		BaseInfo.fmembers = fmembers;
	}
	public int getApplynum() {
		return applynum;
	}
	public void setApplynum(int applynum) {
		BaseInfo.applynum = applynum;
	}
}
