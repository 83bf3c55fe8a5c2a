/*
 * One row of the settings list: a view type, a section name with a flag for showing its title,
 * text, an icon given as a resource id or URL, a divider flag, and an attached Device or Plugin.
 */
package com.garmedex.scale.model;

/**
 * 设置列表的一行
 */
public class SetItem {
	/** SettingAdapter.ITEM(0) / LOGOUT(1) */
	private int type;
	/** 分组名 */
	private String section;
	private String text;
	/** 图标资源id，0 则用 pic_url */
	private int iconId;
	private String pic_url;
	/** 下面是否有分割线 */
	private boolean line = true;
	/** 是否显示分组标题 */
	private boolean show;
	/** Device 或 Plugin */
	private Object data;
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSection() {
		if(section==null){
			section="";
		}
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}
	public String getText() {
		if(text==null){
			text="";
		}
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * 0 marks "use pic_url". It cannot clash with a real icon, since Android never assigns 0 as a
	 * resource id.
	 */
	public int getIconId() {
		return iconId;
	}
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
	public String getPic_url() {
		if(pic_url==null){
			pic_url="";
		}
		return pic_url;
	}
	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
	/**
	 * Defaults to true, so rows get a divider unless setLine(false) is called. show defaults to
	 * false.
	 */
	public boolean isLine() {
		return line;
	}
	public void setLine(boolean line) {
		this.line = line;
	}
	public boolean isShow() {
		return show;
	}
	public void setShow(boolean show) {
		this.show = show;
	}
	/**
	 * Typed as Object, so callers cast by row kind, and a wrong cast fails at run time with
	 * ClassCastException.
	 */
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
