/*
 * One family group: its id, name, number, four-digit password, member count, creator flag and
 * members, serializable along with Member. select is transient UI state, so any deserialized copy
 * reads false again.
 */
package com.garmedex.scale.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 家庭（群组）
 */
public class Group implements Serializable{

	private static final long serialVersionUID = 1L;
	private int group_id;
	private String groupname;
	/** 家庭号 */
	private String number;
	/** 4位密码 */
	private String password;
	private int amount;
	private boolean is_creator;
	/** 成员（最多4个） */
	private List<Member> members;
	/** 界面上是否选中 */
	private transient boolean select;
	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}
	public String getGroupname() {
		if(groupname==null){
			groupname="";
		}
		return groupname;
	}
	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
	public String getNumber() {
		if(number==null){
			number="";
		}
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	/**
	 * Returned as stored, without the "" fallback the name and number get.
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public boolean isIs_creator() {
		return is_creator;
	}
	public void setIs_creator(boolean is_creator) {
		this.is_creator = is_creator;
	}
	/**
	 * Creates and keeps an empty list, so additions made through the returned list persist on the
	 * group.
	 */
	public List<Member> getMembers() {
		if(members==null){
			members=new ArrayList<Member>();
		}
		return members;
	}
	public void setMembers(List<Member> members) {
		this.members = members;
	}
	/**
	 * Not serialized, so a selection does not survive being passed as a Serializable extra.
	 */
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
}
