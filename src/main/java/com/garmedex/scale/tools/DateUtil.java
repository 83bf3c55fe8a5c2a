/*
 * Formats second-based Unix timestamps into display strings and works out pregnancy week and day
 * counts from the logged-in user's due date. Every public converter takes seconds and multiplies
 * by 1000 before using Date or Calendar, all in the default time zone. tranTimeToWeek and
 * getCurrentPregnantWeek cut times to local midnight with yyyyMMdd format-and-parse round trips,
 * so they count whole calendar days. transTime and tranTimeToPregnantWeek use raw elapsed
 * milliseconds instead.
 */
package com.garmedex.scale.tools;

import android.annotation.SuppressLint;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.WeekAndDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间转换处理类
 * <br>
 * 
 */
public class DateUtil {
	/** 一分钟 */
	public static long TIME_A_MIN = 1000*60l;
	public static long TIME_A_HOUR = TIME_A_MIN*60;
	public static long TIME_A_DAY = TIME_A_HOUR*24;
	public static long TIME_A_WEEK = TIME_A_DAY*7;
	/**
	 * Fixed 365-day span with no leap years; transTimeToString compares against it.
	 */
	public static long TIME_A_YEAR = TIME_A_DAY*365;
	/** 星期名称 */
	public static final String[] WEEK_NAME = {"周一","周二","周三","周四","周五","周六","周日"};
	/** 秒值转换成　刚刚, XX秒前, XX分钟前, XX小时前, 昨天 或日期 */
	public static String transTime(long time){	/* 秒 */
		Date today = new Date();
		Date date = new Date(time*1000l);
		long now = today.getTime();
		long theTime = date.getTime();
		// Elapsed milliseconds, not calendar days: 90 minutes gives 1小时前, exactly one hour gives
		// 60分钟前 because the hour test is strict, and anything from 24 to under 48 hours is 昨天.
		long time_dif = now - theTime;
		String timeStr = "";
		if(time_dif < 0){
			/* 未来时间返回空 */
		}else if(time_dif == 0){
			timeStr += "刚刚";
		}else if(time_dif >= TIME_A_DAY){	/* 超过一天显示 昨天 或 xxxx-xx-xx */
			if(time_dif < TIME_A_DAY*2){
				timeStr += ("昨天");
			}else{
				timeStr += transTimeToString(time);
			}
		}else if(time_dif > TIME_A_HOUR){
			timeStr += (time_dif/TIME_A_HOUR + "小时前");
		}else if(time_dif > TIME_A_MIN){
			timeStr += (time_dif/TIME_A_MIN + "分钟前");
		}else{
			timeStr += (time_dif/1000 + "秒前");
		}
		return timeStr;
	}
	/** 秒值转换成 XXXX-XX-XX */
	public static String transTimeToString(long time){	/* 秒 */
		Date date = new Date(time*1000l);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String timeStr = "";
		// Any timestamp more than 365 days after the epoch, which holds for any present-day value,
		// gets a year prefix and gives yyyy-MM-dd; otherwise the result is MM-dd.
		if(time*1000l > TIME_A_YEAR){
			timeStr += (calendar.get(Calendar.YEAR) + "-");
		}
		timeStr += getTimeIncludeZero((calendar.get(Calendar.MONTH)+1)+"");
		timeStr += ("-" + getTimeIncludeZero(calendar.get(Calendar.DAY_OF_MONTH)+""));
		return timeStr;
	}
	/** 秒值转换成 XX:XX 小时:分钟*/
	public static String transTimeToString2(long time) {	/* 秒 */
		Date date = new Date(time*1000l);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String timeStr = "";
		timeStr += (getTimeIncludeZero(calendar.get(Calendar.HOUR_OF_DAY)+"")+":");
		timeStr += (getTimeIncludeZero(calendar.get(Calendar.MINUTE)+""));
		return timeStr;
	}
	/** 秒值转换成 星期 */
	@SuppressLint("SimpleDateFormat")
	public static String tranTimeToWeek(long time){
		String result = "";
		try {
			Calendar calendar = Calendar.getInstance();
			// Formatting and reparsing with yyyyMMdd drops the time of day, so the differences
			// below count whole local days.
			SimpleDateFormat    format = new SimpleDateFormat("yyyyMMdd");
			calendar.setTimeInMillis(time*1000);
			String timeString = format.format(calendar.getTime());
			Date dateFirst = format.parse(timeString);
			long firstTime = dateFirst.getTime()/1000;
			calendar.setTimeInMillis(System.currentTimeMillis());
			timeString = format.format(calendar.getTime());
			Date dateNow = format.parse(timeString);
			long nowTime = dateNow.getTime();
			if((nowTime-(firstTime*1000))>=0&&nowTime-(firstTime*1000)<TIME_A_DAY){
				result = "今天";
				return result;
			}
			else if((nowTime-(firstTime*1000))>=TIME_A_DAY&&nowTime-(firstTime*1000)<TIME_A_DAY*2){
				result = "昨天";
				return result;
			}else if((nowTime-(firstTime*1000))>=TIME_A_DAY*2&&nowTime-(firstTime*1000)<TIME_A_DAY*3){
				result = "前天";
				return result;
			}
			else if((nowTime-(firstTime*1000))>=0&&nowTime-(firstTime*1000)<=TIME_A_WEEK){
				Calendar cal = Calendar.getInstance();
				Date date = new Date(firstTime*1000);
		  		cal.setTime(date);
		  		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		  		if(dayOfWeek>=1&&dayOfWeek<=7){
		  			/* DAY_OF_WEEK 以周日为1，WEEK_NAME 以周一开始 */
					result = WEEK_NAME[(dayOfWeek+5)%7];
					return result;
		  		}
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				String nowDate = sdf.format(new Date(nowTime));
				String userDate = sdf.format(new Date(firstTime*1000));
				// Same-year dates drop the year and its dot, leaving MM.dd.
				if(nowDate.substring(0,4).equals(userDate.substring(0,4))){
					userDate = userDate.substring(5);
				}
				result = userDate;
				return result;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**根据预产期计算一个怀孕的时间段，如1周2天*/
	public static String tranTimeToPregnantWeek(long time){
		long bornTime = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getExpect_born_date();
		// Pregnancy start is the due date minus 40 weeks; e.g. a time 73 days after that start
		// gives 10周3天, and times before the start give negative counts.
		long pregnantTime = bornTime*1000 - 40*TIME_A_WEEK;
		long distanceTime = time*1000-pregnantTime;  //距离怀孕开始
		int week_num = (int) (distanceTime / TIME_A_WEEK);
		long temp = distanceTime - week_num*TIME_A_WEEK;
		int day_num = (int) (temp / TIME_A_DAY);
		return week_num + "周" + day_num + "天";
	}
	/** 获取当前怀孕的周数天数 */
	public static WeekAndDay getCurrentPregnantWeek(){
		//预产期
		WeekAndDay weekAndDay = new WeekAndDay();
		// The due date is in seconds and becomes milliseconds here before both ends are cut to
		// local midnight.
		long userBirth = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getExpect_born_date()*1000L;
		userBirth = getOnlyDate(userBirth);
		long pregnant_start = userBirth - 40*TIME_A_WEEK;//怀孕开始时间
		long current_time = System.currentTimeMillis();//目前时间
		current_time = getOnlyDate(current_time);
		// Before the start no week or day is set, so the returned object keeps its defaults.
		if(current_time >= pregnant_start){//表示正在怀孕中
			int week = (int)((current_time - pregnant_start)/TIME_A_WEEK);
			weekAndDay.setWeek(week);
			week = (int)((current_time - pregnant_start-(week*TIME_A_WEEK))/TIME_A_DAY);
			weekAndDay.setDay(week);
		}
		return weekAndDay;
	}
	//只保留年月日，去掉时分秒
	@SuppressLint("SimpleDateFormat")
	public static long getOnlyDate(long old){
		long time = old;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat    format = new SimpleDateFormat("yyyyMMdd");
		String timeString = format.format(calendar.getTime());
		try {
			// On a parse failure the original timestamp is returned with its time of day intact.
			Date dateLast = format.parse(timeString);
			time = dateLast.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	/** 如果number只有一位,前面加上0 */
	public static String getTimeIncludeZero(String numberStr){
		// Pads only single characters: "5" becomes "05", while "12" and an empty string stay
		// unchanged.
		if(numberStr.length() == 1){
			return "0" + numberStr;
		}
		return numberStr;
	}
}
