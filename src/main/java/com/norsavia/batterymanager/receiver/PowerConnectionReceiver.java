/*
 * Posts a full-charge notification in response to power and battery broadcasts. Posting is gated
 * by the boolean preference "ntf" in the default preferences, which counts as on when it is unset.
 * On power connection, the status is read from the sticky battery broadcast. On a battery change,
 * the status must be FULL while the device is plugged into AC, USB or wireless power, and
 * disconnection posts nothing. Both paths call showNotification with level 100, which posts a
 * notification that opens MainActivity, under id 1 on the shared channel.
 */
package com.norsavia.batterymanager.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.norsavia.batterymanager.MainActivity;
import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.service.BatteryNotificationService;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public PowerConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference is read on each broadcast, so a change takes effect at the next event.
        boolean shouldNotify = preferences.getBoolean("ntf", true);

        if (shouldNotify) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // This broadcast carries no battery extras; the last sticky battery intent has them.
                Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // A missing status extra gives -1, which is not FULL, so nothing is shown.
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only a FULL status counts, so plugging in a battery that is still charging shows
                // nothing.
                boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;

                if (isFull) {
                    showNotification(context, true, 100);

                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // Nothing to notify when unplugged
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;

                // A missing extra gives -1, which matches none of the three sources checked below.
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean wireless = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                // A FULL status reported while unplugged is ignored; each broadcast while full and
                // plugged in posts again, replacing the previous notification because the id is
                // fixed.
                if (isFull && (acCharge || usbCharge || wireless)) {
                    showNotification(context, true, 100);
                }

            }
        }


    }
    /**
     * Chooses the text as BatteryLevelReceiver does, but from string resources; both callers here
     * pass true and 100, so only the full-charge text is reached.
     */
    private void showNotification(Context context, boolean isCharging, int level) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        String content = "";

        if(level == 100){
            content = context.getString(R.string.fully_charged);
        } else if (!isCharging && level > 10 && level <= 20) {
            content = context.getString(R.string.getting_low);
        } else if (!isCharging && level <= 10) {
            content = context.getString(R.string.critically_low);
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, BatteryNotificationService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Power Saver")
                .setContentText(content);

        // Tapping opens MainActivity, and auto-cancel removes the notification after the tap.
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called before notify so that the channel the builder names by id is set up first.
        BatteryNotificationService.createNotificationChannel(mNotificationManager);

        // Id 1 is shared with BatteryLevelReceiver, so a notification from either receiver
        // replaces the other's.
        mNotificationManager.notify(1, mBuilder.build());

    }
}
