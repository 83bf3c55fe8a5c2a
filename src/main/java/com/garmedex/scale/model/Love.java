/*
 * Serializable record of one liker (id, avatar, name) held in FeedItem's lovelist. It has setters
 * only.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

/**
 * 喜欢某条动态的人（旧接口）
 */
public class Love implements Serializable{

	private static final long serialVersionUID = 1L;
	private int uid;
	private String avatar;
	private String name;
	public void setUid(int uid) {
		this.uid = uid;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setName(String name) {
		this.name = name;
	}
}
