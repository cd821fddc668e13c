/*
 * Turns a battery status broadcast into at most one notification. onReceive derives a charging
 * flag and a whole-number percentage from the intent extras. showNotification then picks a fixed
 * message for full, low or critical levels, or returns without posting anything. The notification
 * opens MainActivity when tapped and always uses id 1, so each new one replaces the previous one.
 */
package com.norsavia.batterymanager.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.core.app.NotificationCompat;

import com.norsavia.batterymanager.MainActivity;
import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.service.BatteryNotificationService;

public class BatteryLevelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A FULL status counts as charging, so a full battery on the charger never gets a
        // low-battery warning.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer division truncates; for example, level 57 on a scale of 200 gives 28.
        int percent = level*100/scale;

        showNotification(context, isCharging, percent);



    }

    private void showNotification(Context context, boolean isCharging, int level) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        String content = "";

        // Level 100 wins whether or not the device is charging; the other messages need it
        // unplugged, so 15 gives the low message, 8 the critical one, and 21 to 99 give nothing.
        if(level == 100){
            content = "Battery fully charged!";
        } else if (!isCharging && level > 10 && level <= 20) {
            content = "Battery is getting low! Consider optimizing its usage!";
        } else if (!isCharging && level <= 10) {
            content = "Battery critically low! You need to charge it!";
        }
        // Other levels have nothing to tell.
        if (content.isEmpty()) {
            return;
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, BatteryNotificationService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Power Saver")
                .setContentText(content);

        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called before notify so that the channel the builder names by id is set up first.
        BatteryNotificationService.createNotificationChannel(mNotificationManager);

        // Id 1 is also used by PowerConnectionReceiver, so a notification from either receiver
        // replaces the other's.
        mNotificationManager.notify(1, mBuilder.build());

    }
}
