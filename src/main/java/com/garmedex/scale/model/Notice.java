/*
 * Read-only notice: type, sender names, avatar, text and time. It has no setters, and every string
 * getter swaps null for "" and keeps it.
 */
package com.garmedex.scale.model;

/**
 * 一条消息（Notice.GetMyList 的 notices），由 NoticeAdapter 显示
 */
public class Notice {
	/** "comment" / "love" / "join_group" / "system" */
	private String type;
	private String nickname;
	/** 备注名 */
	private String alias;
	private String avatar;
	private String message;
	/** 时间，单位秒 */
	private long dateline;
	public String getType() {
		if(type==null){
			type="";
		}
		return type;
	}
	public String getNickname() {
		if(nickname==null){
			nickname="";
		}
		return nickname;
	}
	public String getAlias() {
		if(alias==null){
			alias="";
		}
		return alias;
	}
	public String getAvatar() {
		if(avatar==null){
			avatar="";
		}
		return avatar;
	}
	public String getMessage() {
		if(message==null){
			message="";
		}
		return message;
	}
	/**
	 * Seconds, not milliseconds: multiply by 1000 before building a Date.
	 */
	public long getDateline() {
		return dateline;
	}
}
