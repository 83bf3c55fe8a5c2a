/*
 * Read-only plugin row with id, name, icon URL and target URL. Name and icon fall back to "",
 * while url can be null.
 */
package com.garmedex.scale.model;

/**
 * 插件（设置页的一行）
 */
public class Plugin {
	private int plugin_id;
	private String name;
	private String pic_url;
	private String url;
	public int getPlugin_id() {
		return plugin_id;
	}
	public String getName() {
		if(name==null){
			name="";
		}
		return name;
	}
	public String getPic_url() {
		if(pic_url==null){
			pic_url="";
		}
		return pic_url;
	}
	public String getUrl() {
		return url;
	}
}
