/*
 * Serializable holder of four strings; the UDID, nickname and UUID getters turn a null field into
 * an empty string and store it, so later reads and serialization see the empty string too.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

public class ShareStruct implements Serializable{

	private static final long serialVersionUID = 1L;
	private String UDID;
	private String nickname;
	private String UUID;
	private String group_ids;
	public String getUDID() {
		if(UDID==null){
			UDID="";
		}
		return UDID;
	}
	public void setUDID(String uDID) {
		UDID = uDID;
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
	public String getUUID() {
		if(UUID==null){
			UUID="";
		}
		return UUID;
	}
	public void setUUID(String uUID) {
		UUID = uUID;
	}
	/**
	 * Unlike the other getters, this one returns null when the field is unset.
	 */
	public String getGroup_ids() {
		return group_ids;
	}
	public void setGroup_ids(String group_ids) {
		this.group_ids = group_ids;
	}
}
