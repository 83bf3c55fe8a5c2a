/*
 * Person record used for family members and for post and comment authors, serializable inside
 * Group. String getters substitute "" for null and keep it.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

/**
 * 家庭成员 / 动态、评论的作者
 */
public class Member implements Serializable{

	private static final long serialVersionUID = 1L;
	private String UUID;
	private String nickname;
	/** 备注名 */
	private String alias;
	private String avatar;
	private String username;
	/** 旧接口的用户id (未给出时即 UUID) */
	private String uid;
	public String getUUID() {
		if(UUID==null){
			UUID="";
		}
		return UUID;
	}
	public void setUUID(String uUID) {
		UUID = uUID;
	}
	public String getNickname() {
		if(nickname==null){
			nickname="";
		}
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAlias() {
		if(alias==null){
			alias="";
		}
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getAvatar() {
		if(avatar==null){
			avatar="";
		}
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getUsername() {
		if(username==null){
			username="";
		}
		return username;
	}
	public String getUid() {
		// Falls back to the UUID when no older-format id was set. With uid null and UUID "u1" it
		// returns "u1". With both null it returns "" and also stores "" in UUID.
		return uid == null ? getUUID() : uid;
	}
}
