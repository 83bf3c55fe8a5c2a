/*
 * One feed post, serializable together with its photos and voice clips. It carries two field sets:
 * current ones such as feed_id, is_my_love and pic_list, and older-format ones such as uid,
 * replynum, lovenum, piclist and lovelist. setId and setMylove map older names onto the current
 * fields. Most string and list getters replace null with "" or an empty list and keep it, while
 * message and piclist are returned as stored.
 */
package com.garmedex.scale.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条动态
 */
public class FeedItem implements Serializable{

	private static final long serialVersionUID = 1L;
	/** -1 表示本地动态，尚未发布成功 */
	private int feed_id;
	private String UUID;
	private String nickname;
	/** 备注名 */
	private String alias;
	private String avatar;
	/** 时间，单位秒 */
	private long dateline;
	private String message;
	/** "photo" / "web" */
	private String type;
	private TypeStruct type_struct;
	private int comments_num;
	private boolean is_my_love;
	private List<Photo> pic_list;
	private int pics_num;
	private List<Audio> sounds;
	private int sounds_num;
	private String group_ids;
	/** 喜欢请求进行中（仅界面用） */
	private transient boolean loving;

	// 旧接口字段
	private int uid;
	private String idtype;
	private int replynum;
	private int lovenum;
	private String soundurl;
	private String name;
	private String note;
	private String username;
	private List<Photo> piclist;
	private List<Love> lovelist;

	/** 同 feed_id */
	public int getId() {
		return feed_id;
	}
	/**
	 * Writes feed_id, so getFeed_id and getId always agree.
	 */
	public void setId(int id) {
		this.feed_id = id;
	}
	/** 旧接口的 mylove：1 = 已喜欢 */
	public void setMylove(int mylove) {
		// Any value other than 1 clears the flag. For example, setMylove(2) leaves isIs_my_love()
		// false.
		this.is_my_love = mylove == 1;
	}
	public int getFeed_id() {
		return feed_id;
	}
	public void setFeed_id(int feed_id) {
		this.feed_id = feed_id;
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
	public String getAvatar() {
		if(avatar==null){
			avatar="";
		}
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
	/**
	 * No null fallback here, unlike the other text getters, so callers may get null.
	 */
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getType() {
		if(type==null){
			type="";
		}
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Creates an empty TypeStruct and stores it, so later calls return the same object and edits
	 * to it stick.
	 */
	public TypeStruct getType_struct() {
		if(type_struct==null){
			type_struct=new TypeStruct();
		}
		return type_struct;
	}
	public void setType_struct(TypeStruct type_struct) {
		this.type_struct = type_struct;
	}
	public int getComments_num() {
		return comments_num;
	}
	public void setComments_num(int comments_num) {
		this.comments_num = comments_num;
	}
	public boolean isIs_my_love() {
		return is_my_love;
	}
	public void setIs_my_love(boolean is_my_love) {
		this.is_my_love = is_my_love;
	}
	/**
	 * Returns the live list, so adding to it changes this post.
	 */
	public List<Photo> getPic_list() {
		if(pic_list==null){
			pic_list=new ArrayList<Photo>();
		}
		return pic_list;
	}
	public void setPic_list(List<Photo> pic_list) {
		this.pic_list = pic_list;
	}
	public void setPics_num(int pics_num) {
		this.pics_num = pics_num;
	}
	/**
	 * Same lazy empty list as the photos, so the list is never null.
	 */
	public List<Audio> getSounds() {
		if(sounds==null){
			sounds=new ArrayList<Audio>();
		}
		return sounds;
	}
	public void setSounds(List<Audio> sounds) {
		this.sounds = sounds;
	}
	public void setSounds_num(int sounds_num) {
		this.sounds_num = sounds_num;
	}
	public void setGroup_ids(String group_ids) {
		this.group_ids = group_ids;
	}
	public boolean isLoving() {
		return loving;
	}
	public void setLoving(boolean loving) {
		this.loving = loving;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getIdtype() {
		if(idtype==null){
			idtype="";
		}
		return idtype;
	}
	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}
	public void setReplynum(int replynum) {
		this.replynum = replynum;
	}
	public void setLovenum(int lovenum) {
		this.lovenum = lovenum;
	}
	public void setSoundurl(String soundurl) {
		this.soundurl = soundurl;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * The older-format photo list. Unlike getPic_list, it returns null when unset.
	 */
	public List<Photo> getPiclist() {
		return piclist;
	}
	public void setPiclist(List<Photo> piclist) {
		this.piclist = piclist;
	}
	public void setLovelist(List<Love> lovelist) {
		this.lovelist = lovelist;
	}
}
