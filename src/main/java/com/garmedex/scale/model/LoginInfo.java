/*
 * Session data for the signed-in user: token, identity strings, account counts and the scale
 * profile. The token is the only field whose null carries meaning, and its getter returns it
 * untouched. The other string getters replace null with "" and store it. getScale_info creates an
 * empty ScaleInfo on first call and keeps it, so edits to the returned object persist until
 * setScale_info replaces it.
 */
package com.garmedex.scale.model;

/**
 * 当前登录用户
 */
public class LoginInfo {
	/** 用户凭证，未登录为 null */
	private String token;
	private String UUID;
	private String username;
	private String nickname;
	private String avatar;
	/** "email" 等 */
	private String login_type;
	private int is_new;
	/** 相框数 */
	private int cubeNum;
	/** 秤数 */
	private int scaleNum;
	/** 家庭数 */
	private int groupNum;
	/** 收藏数 */
	private int fav_num;
	/** 未读消息数 */
	private int not_read_notice_num;
	private ScaleInfo scale_info;
	/**
	 * Returned without the "" fallback, so the signed-out state stays detectable as null.
	 */
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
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
	public String getUsername() {
		if(username==null){
			username="";
		}
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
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
	public String getAvatar() {
		if(avatar==null){
			avatar="";
		}
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getLogin_type() {
		if(login_type==null){
			login_type="";
		}
		return login_type;
	}
	public void setLogin_type(String login_type) {
		this.login_type = login_type;
	}
	public int getIs_new() {
		return is_new;
	}
	public void setIs_new(int is_new) {
		this.is_new = is_new;
	}
	/**
	 * The counts are plain ints that read 0 until set, so a fresh object shows no devices,
	 * families or unread notices.
	 */
	public int getCubeNum() {
		return cubeNum;
	}
	public void setCubeNum(int cubeNum) {
		this.cubeNum = cubeNum;
	}
	public int getScaleNum() {
		return scaleNum;
	}
	public void setScaleNum(int scaleNum) {
		this.scaleNum = scaleNum;
	}
	public int getGroupNum() {
		return groupNum;
	}
	public void setGroupNum(int groupNum) {
		this.groupNum = groupNum;
	}
	public int getFav_num() {
		return fav_num;
	}
	public void setFav_num(int fav_num) {
		this.fav_num = fav_num;
	}
	public int getNot_read_notice_num() {
		return not_read_notice_num;
	}
	public void setNot_read_notice_num(int not_read_notice_num) {
		this.not_read_notice_num = not_read_notice_num;
	}
	/**
	 * Never returns null, so callers read fields such as getType() directly.
	 */
	public ScaleInfo getScale_info() {
		if(scale_info==null){
			scale_info=new ScaleInfo();
		}
		return scale_info;
	}
	public void setScale_info(ScaleInfo scale_info) {
		this.scale_info = scale_info;
	}
}
