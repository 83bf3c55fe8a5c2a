/*
 * Carries one weighing result for display: a weight in grams, a timestamp, a chart position, BMI
 * and tip texts. Unit conversion lives in getWeightKg, and the status and tip getters replace null
 * with an empty string and keep it.
 */
package com.garmedex.scale.model;

/**
 * 单次称重结果
 *
 */
public class Weight  {
	/** 重量，单位g */
	private float weight;
	/** 称重时间 */
	private long report_date;
	private String report_short_date;
	private String status;
	/** 在chartView的位置 */
	private int x_coordinate;
	/** BMI */
	private float bmi;
	private String weight_tips;
	private String recipe_tips;
	/**
	 * Stored as given, with no unit or range check.
	 */
	private int need_cal;
	
	/**
	 * Converts grams to kilograms, e.g. 65300 g gives 65.3 kg.
	 */
	public float getWeightKg() {
		return weight / 1000f;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public long getReport_date() {
		return report_date;
	}

	/**
	 * Takes a boxed Long that is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setReport_date(Long report_date) {
		this.report_date = report_date;
	}

	public String getStatus() {
		if(status==null){
			status="";
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Unlike status and the tip getters, this returns null when unset.
	 */
	public String getReport_short_date() {
		return report_short_date;
	}

	public void setReport_short_date(String report_short_date) {
		this.report_short_date = report_short_date;
	}

	public int getX_coordinate() {
		return x_coordinate;
	}

	public void setX_coordinate(int x_coordinate) {
		this.x_coordinate = x_coordinate;
	}

	public float getBmi() {
		return bmi;
	}

	public void setBmi(float bmi) {
		this.bmi = bmi;
	}

	public String getWeight_tips() {
		if(weight_tips == null){
			weight_tips = "";
		}
		return weight_tips;
	}

	public void setWeight_tips(String weight_tips) {
		this.weight_tips = weight_tips;
	}

	public String getRecipe_tips() {
		if(recipe_tips == null){
			recipe_tips = "";
		}
		return recipe_tips;
	}

	public void setRecipe_tips(String recipe_tips) {
		this.recipe_tips = recipe_tips;
	}

	public int getNeed_cal() {
		return need_cal;
	}

	public void setNeed_cal(int need_cal) {
		this.need_cal = need_cal;
	}
}
