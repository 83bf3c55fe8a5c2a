/*
 * Plain holder for one baby's gender, birthday in seconds, height in millimetres and weight in
 * grams. ScaleInfo keeps a list of these.
 */
package com.garmedex.scale.model;

/**
 * 宝宝信息
 */
public class Baby {
	/** "male" / "female" */
	private String gender;
	/** 生日，单位秒 */
	private long birthday;
	/** 身高，单位mm */
	private float height;
	/** 体重，单位g */
	private float weight;
	public String getGender() {
		// A null gender becomes "" and is stored.
		if(gender==null){
			gender="";
		}
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public long getBirthday() {
		return birthday;
	}
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
}
