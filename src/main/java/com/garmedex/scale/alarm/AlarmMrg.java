/*
 * Stores reminder times in app settings under index-suffixed keys and schedules the next due one.
 * With no list, startAlarm reads back the stored slots, cancels the pending alarm, then schedules
 * at most one active future entry.
 */
package com.garmedex.scale.alarm;

import android.content.Context;

import com.garmedex.scale.config.AppInfoMrg;

import java.util.ArrayList;
import java.util.List;

public class AlarmMrg {
	
	public static void saveAlarms(Context context,List<Alarm> alarms){
		for(int i=0;i<alarms.size();i++){
			AppInfoMrg.put(context, "alarm_hour"+i, alarms.get(i).getHour());
			AppInfoMrg.put(context, "alarm_minute"+i, alarms.get(i).getMinute());
			AppInfoMrg.put(context, "alarm_activate"+i, alarms.get(i).isActivate());
		}
	}
	
	public static void startAlarm(Context context,List<Alarm> alarms){
		if(alarms==null){
			alarms = new ArrayList<Alarm>();
			// Only slots 0 to 2 are read back, so alarms saved past index 2 are ignored. Unsaved
			// slots default to 00:00 and inactive.
			for(int i=0;i<3;i++){
				Alarm alarm = new Alarm();
				alarm.setHour(AppInfoMrg.get(context, "alarm_hour"+i, 0));
				alarm.setMinute(AppInfoMrg.get(context, "alarm_minute"+i, 0));
				alarm.setActivate(AppInfoMrg.get(context, "alarm_activate"+i, false));
				alarms.add(alarm);
			}
		}
		

		Alarm.cancel(context);
		
		int i;

		// Schedule only the first active alarm that is still in the future
		for (i = 0; i < alarms.size(); i++) {
			Alarm alarm = alarms.get(i);
			if (alarm.isActivate() && alarm.getTimeInMillis()>System.currentTimeMillis()) {
				alarm.schedule(context);
				break;
			}
		}
	}
	
	public static void startAlarm(Context context){
		startAlarm(context,null);
	}
}
