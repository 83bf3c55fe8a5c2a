/*
 * Latest release name and change notes. Both getters return "" rather than null.
 */
package com.garmedex.scale.model;

/**
 * 最新版本信息
 */
public class Version {
	private String version;
	private String update_content;
	public String getVersion() {
		if(version==null){
			version="";
		}
		return version;
	}
	public String getUpdate_content() {
		if(update_content==null){
			update_content="";
		}
		return update_content;
	}
}
