/*
 * Result of one HTTP call: a state code that starts at -1, and the reply body, which stays null
 * until set.
 */
package com.garmedex.scale.model;

/**
 * 网络请求结果（HttpUtil 生成）
 */
public class Respond {
	/** 0 成功；1 连接超时；2 请求出错；3 其他异常。非200返回保持 -1 */
	private int state = -1;
	/** 返回内容 */
	private String data;
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
