/*
 * Invitation info: a type string and a lazily created ShareStruct, so neither getter returns null.
 */
package com.garmedex.scale.model;

/**
 * 分享（邀请）信息，Share.GetInfoByToken 的 info
 */
public class ShareInfo {
	/** "scale_info" / "group_info" */
	private String type;
	private ShareStruct type_struct;
	public String getType() {
		if(type==null){
			type="";
		}
		return type;
	}
	public ShareStruct getType_struct() {
		if(type_struct==null){
			type_struct=new ShareStruct();
		}
		return type_struct;
	}
}
