/*
 * Keeps a debug-mode screen overlay and its persistent notification in line with the system
 * property sys.debugmode. A broadcast with ACTION_DEBUG_MODE_STATE shows or cancels the
 * notification according to its boolean extra, and any other action restarts the overlay service.
 * Every broadcast also posts a one-second poll on the static handler, which reschedules itself.
 * Each tick starts the service when the property is on and the service is absent, and stops it and
 * drops the notification when the property is off and the service is present. The poll, showNotify
 * and cancelNotify rely on mContext and mNotificationManager, which onReceive sets first.
 */
package com.telvivik.debugmode;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import java.util.List;

public class DebugModeReceiver extends BroadcastReceiver {
    private static final String TAG = "DebugModeReceiver";
    private static final int NOTIFY_DEBUG_MODE_ID = 0x1111;
    // Shared by every receiver instance (Android makes one per broadcast), so a tick's
    // removeCallbacksAndMessages leaves a single poll running.
    private static Handler mHandler = new Handler();

    private boolean mEnableDebugMode;
    private NotificationManager mNotificationManager;
    private static final String TAB_DEBUG_MODE = "TAB_DEBUG_MODE";
    private static final String ACTION_DEBUG_MODE_STATE = "com.telvivik.debugmode.DEBUG_MODE_STATE";

    private Context mContext;
    // Polls sys.debugmode every second and keeps the overlay service in sync with it.
    private Runnable debugmodeState = new Runnable() {
        @Override
        public void run() {
            // A missing or non-numeric property reads as 0, so only a positive value turns debug
            // mode on: "1" gives true, while "0" or unset gives false.
            mEnableDebugMode = SystemProperties.getInt("sys.debugmode", 0) > 0;
            boolean isRunning = isServiceRunning("DebugModeService", mContext);
            // The running check is the substring match in isServiceRunning, so any running service
            // whose class name contains DebugModeService counts.
            if (isRunning && !mEnableDebugMode) {
                cancelNotify(NOTIFY_DEBUG_MODE_ID);
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(mContext, DebugModeService.class);
                mContext.stopService(serviceIntent);
            } else if (!isRunning && mEnableDebugMode) {
                showDebugMode(mContext);
            }
            // Clearing all pending posts before reposting keeps at most one tick queued on the
            // shared handler, even when any instance's onReceive has already posted one.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(debugmodeState, 1000);
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mEnableDebugMode = SystemProperties.getInt("sys.debugmode", 0) > 0;
        Log.i(TAG, "onReceive: " + action + ",mEnableDebugMode=" + mEnableDebugMode);
        // These fields must be set before the first tick runs, because the runnable and
        // cancelNotify read them.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = context;
        // The first tick comes one second after the broadcast, whichever branch below runs.
        mHandler.postDelayed(debugmodeState, 1000);
        if (action.equals(ACTION_DEBUG_MODE_STATE)) {
            // The extra overrides the property only for this broadcast, and the next tick reads
            // sys.debugmode again.
            mEnableDebugMode = intent.getBooleanExtra("enableDebugMode", false);
            if (mEnableDebugMode) {
                showNotify(context);
            } else {
                cancelNotify(NOTIFY_DEBUG_MODE_ID);
            }
        } else {
            showDebugMode(context);
        }
    }

    private void showDebugMode(Context context) {
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, DebugModeService.class);
            // Stopping first means the later startService builds a new service, whose onCreate
            // adds the overlay again. When debug mode is off, the stop and the cancel are the only
            // effect.
            context.stopService(serviceIntent); 
            if (mEnableDebugMode) {
                context.startService(serviceIntent);
                cancelNotify(NOTIFY_DEBUG_MODE_ID);
                showNotify(context);
            } else {
                cancelNotify(NOTIFY_DEBUG_MODE_ID);
            }
        } catch (Exception e) {
            // Any exception from starting or stopping the service is logged here and not rethrown,
            // so onReceive still returns normally.
            Log.e(TAG, "", e);
        }
    }

    private void showNotify(Context context) {
        Intent tabIntent = new Intent();
        // The explicit component targets an activity in another package, and the TAB_DEBUG_MODE
        // action travels with it.
        tabIntent.setComponent(new ComponentName("com.telvivik.debugreporter",
                "com.telvivik.debugreporter.MainActivity"));
        tabIntent.setAction(TAB_DEBUG_MODE);
        // NEW_TASK is needed because the activity starts from a notification, outside any
        // activity's task.
        tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0x01, tabIntent,
                Intent.FILL_IN_CATEGORIES);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.debug_mode))
                .setContentText(context.getString(R.string.notify_debug_mode_msg))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notify_debug_mode)
                .setAutoCancel(false)
                .build();
        // Together with setAutoCancel(false), this keeps the notification through taps and
        // clear-all until cancelNotify removes id NOTIFY_DEBUG_MODE_ID.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFY_DEBUG_MODE_ID, notification);
    }

    private void cancelNotify(int id) {
        mNotificationManager.cancel(id);
    }

    /**
     * Matches by substring of the class name, so any running service whose name contains
     * serviceName counts. Only the first 100 running services are checked.
     */
    private boolean isServiceRunning(String serviceName, Context context) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (info.service.getClassName().contains(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
