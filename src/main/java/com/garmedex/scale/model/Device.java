/*
 * Serializable record of one bound device: its id, name, type and owner flag, and the families it
 * belongs to, held both as a comma-separated id string and as Group objects. Every string getter
 * swaps null for "" and stores it.
 */
package com.garmedex.scale.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 绑定的设备（"cube" 相框 或 "scale" 秤）
 */
public class Device implements Serializable{

	private static final long serialVersionUID = 1L;
	private String UDID;
	/** 备注名 */
	private String name;
	/** "cube" / "scale" */
	private String type;
	/** 1 = 拥有者 */
	private int is_owner;
	/** 逗号分隔的家庭id，"" 表示还没有家庭 */
	private String group_ids;
	private List<Group> binded_groups;
	public String getUDID() {
		if(UDID==null){
			UDID="";
		}
		return UDID;
	}
	public void setUDID(String uDID) {
		UDID = uDID;
	}
	public String getName() {
		if(name==null){
			name="";
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public int getIs_owner() {
		return is_owner;
	}
	public String getGroup_ids() {
		if(group_ids==null){
			group_ids="";
		}
		return group_ids;
	}
	public void setGroup_ids(String group_ids) {
		this.group_ids = group_ids;
	}
	/**
	 * Creates an empty list on first call and keeps it. There is no setter, so items added to the
	 * returned list stay on this device.
	 */
	public List<Group> getBinded_groups() {
		if(binded_groups==null){
			binded_groups=new ArrayList<Group>();
		}
		return binded_groups;
	}
}
