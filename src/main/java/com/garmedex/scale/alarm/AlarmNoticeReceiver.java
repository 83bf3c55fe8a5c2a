/*
 * Handles an alarm broadcast by posting a reminder notification, then scheduling the next reminder
 * through AlarmMrg, so each firing sets up the following one. Tapping the notification opens
 * StartActivity.
 */
package com.garmedex.scale.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmedex.scale.R;
import com.garmedex.scale.StartActivity;

import java.util.List;

public class AlarmNoticeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100); 
		for(ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos){ 
		    if(runningTaskInfo.topActivity.getPackageName().equals("com.garmedex.famille") && 
		    		runningTaskInfo.baseActivity.getPackageName().equals("com.garmedex.famille")){
		    	break;
		    }
		}
		
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
	        if (appProcess.processName.equals(context.getPackageName())) {
				if ( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND ) {   
	                System.out.println("后台:" + appProcess.processName);   
				} else {
					 System.out.println("前台:" + appProcess.processName);   
				}
	        }
		}
		
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing StartActivity forward and removes activities
        // above it instead of stacking another copy.
        Intent startIntent = new Intent(context,StartActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent,0);
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();  
        notification.icon = R.drawable.famille_nf;
        notification.tickerText = "秤重时间到！";
		// The builder takes the icon and ticker set on the first Notification, and its result
		// replaces that object.
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(notification.tickerText)
				.setContentTitle("Famille").setContentText("打开Famille来秤量您的体重吧！").setContentIntent(pendingIntent).build();
        // Sound and vibration use the system defaults, and FLAG_AUTO_CANCEL removes the
        // notification once it is tapped. The fixed id 1 makes a later reminder replace an earlier
        // one that is still showing.
        notification.defaults = Notification.DEFAULT_SOUND;  
        notification.defaults |= Notification.DEFAULT_VIBRATE;  
        notification.flags |= Notification.FLAG_AUTO_CANCEL;  
        notificationManager.notify(1,notification);  
		
		// Reschedules from stored settings; without this call no further reminder would be set
		// after this one fires.
		AlarmMrg.startAlarm(context);
	}
}
