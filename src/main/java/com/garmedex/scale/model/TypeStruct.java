/*
 * Serializable holder of three int fields, a month number and a url; the ints default to 0 and the
 * url getter swaps a null for an empty string, saving it back into the field.
 */
package com.garmedex.scale.model;

import java.io.Serializable;

public class TypeStruct implements Serializable{
  	
	private static final long serialVersionUID = 1L;
//content_type":2,"recipe_id":17,"week_num":12
	private int content_type;
    private int recipe_id;
    private int week_num;
    /**
     * Only string field; getUrl never returns null, so callers may call string methods on it
     * directly.
     */
    private String url;
    private int month_num;
	public int getContent_type() {
		return content_type;
	}
	public void setContent_type(int content_type) {
		this.content_type = content_type;
	}
	public int getRecipe_id() {
		return recipe_id;
	}
	public void setRecipe_id(int recipe_id) {
		this.recipe_id = recipe_id;
	}
	public int getWeek_num() {
		return week_num;
	}
	public void setWeek_num(int week_num) {
		this.week_num = week_num;
	}
	public String getUrl() {
		if(url==null){
			url="";
		}
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getMonth_num() {
		return month_num;
	}
	public void setMonth_num(int month_num) {
		this.month_num = month_num;
	}
}
