package com.garmedex.scale.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the stored reminders again after a reboot, as AlarmMrg does.
 */
public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmMrg.startAlarm(context);
    }
}
