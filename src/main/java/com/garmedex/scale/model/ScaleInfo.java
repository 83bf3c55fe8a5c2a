/*
 * Profile behind the scale: a type code, personal measurements, pregnancy dates and weights, and
 * babies. Units follow the field notes: times in seconds, height in millimetres and weights in
 * grams. For example, 62.5 kg is stored as 62500 and 1.70 m as 1700.
 */
package com.garmedex.scale.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 秤用户资料
 */
public class ScaleInfo {
	/** -1 未填写；0 普通；1 准妈妈；2 新生儿（babys.get(0)） */
	private int type;
	private int age;
	/** "male" / "female" */
	private String gender;
	/** 生日，单位秒 */
	private long birthday;
	/** 身高，单位mm */
	private float height;
	/** 体重，单位g */
	private float weight;
	/** 预产期，单位秒 */
	private long expect_born_date;
	/** 孕前体重，单位g */
	private float weight_before_born;
	/** 产后体重，单位g */
	private float weight_after_born;
	private List<Baby> babys;
	/**
	 * The int default is 0, so a freshly built ScaleInfo reads as the normal type, not as
	 * unfilled, until -1 is set explicitly.
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	/**
	 * A null gender becomes "" and is stored, so comparisons against "male" or "female" never see
	 * null.
	 */
	public String getGender() {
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
	public void setWeight(float weight) {
		this.weight = weight;
	}
	/**
	 * Also in seconds, like birthday. A value of 0 means it was never set.
	 */
	public long getExpect_born_date() {
		return expect_born_date;
	}
	public void setExpect_born_date(long expect_born_date) {
		this.expect_born_date = expect_born_date;
	}
	public float getWeight_before_born() {
		return weight_before_born;
	}
	public void setWeight_before_born(float weight_before_born) {
		this.weight_before_born = weight_before_born;
	}
	public float getWeight_after_born() {
		return weight_after_born;
	}
	public void setWeight_after_born(float weight_after_born) {
		this.weight_after_born = weight_after_born;
	}
	/**
	 * Creates and keeps an empty list, so callers can add babies without a null check.
	 */
	public List<Baby> getBabys() {
		if(babys==null){
			babys=new ArrayList<Baby>();
		}
		return babys;
	}
	public void setBabys(List<Baby> babys) {
		this.babys = babys;
	}
}
