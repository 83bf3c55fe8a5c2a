/*
 * Serializable remote picture of a post: a current-format url with its width and height, plus the
 * older-format pic address.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

/**
 * 动态中的一张图片
 */
public class Photo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String url;
	private int width;
	private int height;
	/** 旧接口的图片地址 */
	private String pic;
	public String getUrl() {
		if(url==null){
			url="";
		}
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * No null fallback, unlike getUrl, so this returns null when unset.
	 */
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
}
