/*
 * One comment on a post: the author's UUID, nickname, alias and avatar, a time in seconds, and the
 * text. The text getters turn null into "" and keep it, so views can bind them without null
 * checks.
 */
package com.garmedex.scale.model;

/**
 * 动态的一条评论
 */
public class Comment {
	/** -1 表示尚未提交成功 */
	private int comment_id;
	private String UUID;
	private String nickname;
	/** 备注名 */
	private String alias;
	private String avatar;
	/** 时间，单位秒 */
	private long dateline;
	private String message;
	public int getComment_id() {
		return comment_id;
	}
	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}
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
	/**
	 * The only string getter here without a null fallback, so callers get null when no avatar was
	 * set.
	 */
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
	public String getMessage() {
		if(message==null){
			message="";
		}
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
