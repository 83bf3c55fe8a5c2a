/*
 * Serializable voice clip of a post: a URL, read back as "" when unset, and its length in seconds.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

/**
 * 动态中的一段语音
 */
public class Audio implements Serializable{

	private static final long serialVersionUID = 1L;
	private String url;
	/** 时长（秒） */
	private int total_time;
	public String getUrl() {
		if(url==null){
			url="";
		}
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setTotal_time(int total_time) {
		this.total_time = total_time;
	}
}
