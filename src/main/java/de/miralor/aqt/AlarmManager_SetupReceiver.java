/*
 * Arms a repeating wake-up alarm whose broadcast comes back to this receiver. On each delivery,
 * the receiver asks the app manager to send tracked partner-app usage. startAppQuery must run once
 * to start the cycle. Calling it again passes a matching pending intent, with the same request
 * code and target, so the scheduled alarm is replaced rather than doubled.
 */
package de.miralor.aqt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppManagerRegistry;

/**
 * Sends the partner apps' usage every fifteen minutes.
 */
public class AlarmManager_SetupReceiver extends BroadcastReceiver {

    public static void startAppQuery(Context context, boolean immediately) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmManager_SetupReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // When immediately is false, the first delivery is one interval out: now plus 900000 ms.
        long firstRun = System.currentTimeMillis() + (immediately ? 0 : AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        // The alarm is inexact, so the system may batch deliveries and gaps can exceed fifteen
        // minutes.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstRun, AlarmManager.INTERVAL_FIFTEEN_MINUTES, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManagerRegistry.APPMANAGER.sendPartnerAppUsage(context);
    }
}
