/*
 * Runs a service that, on Android 8.0 and up, stays in the foreground with a notice carrying a
 * cancel button, and listens for battery changes while started. Each battery broadcast is checked
 * only while the "ntf" preference is on; when a charger is plugged in and the rounded level
 * reaches 100, a charge notice is posted. The cancel button sends STOP_ACTION back to this
 * service, onStartCommand turns it into stopSelf, and onDestroy then unregisters the receiver.
 */
package com.norsavia.batterymanager.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norsavia.batterymanager.MainActivity;
import com.norsavia.batterymanager.R;

public class BatteryNotificationService extends Service {

    /**
     * Built from the class name plus ".STOP_ACTION", so it belongs to this service alone;
     * onStartCommand matches it ignoring case.
     */
    public static final String STOP_ACTION = String.format("%s.%s", BatteryNotificationService.class.getName(), "STOP_ACTION");
    /** The channel of this service's notices and of the receivers' charge notices. */
    public static final String NOTIFICATION_CHANNEL_ID = "my_channel_01";

    /**
     * Makes that channel on API 26 and up, where a notice is shown only on a channel that exists;
     * making it again changes nothing.
     */
    public static void createNotificationChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 the service is not made foreground and shows no running notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notice brings up MainActivity; SINGLE_TOP reuses it if it is already on
            // top instead of stacking a new copy.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel has to exist before the notice below is shown, or on API 26 and up it
            // would not appear.
            createNotificationChannel(manager);

            // An explicit intent for this same class carrying STOP_ACTION, so pressing the action
            // comes back through onStartCommand.
            Intent stopSelf = new Intent(STOP_ACTION, null, this, this.getClass());
            PendingIntent pStopSelf = PendingIntent
                    .getService(this, 0, stopSelf, 0);

            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cancel_black_24dp, getString(android.R.string.cancel), pStopSelf);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Battery notification Service running")
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .addAction(action)
                    .setSmallIcon(R.drawable.ic_battery_std_black_24dp)
                    .build();

            // The foreground notice uses id 1; showNotification posts with this same id.
            startForeground(1, notification);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BatteryNService", "onStartCommand");
        // Any start other than STOP_ACTION registers the battery receiver, including the null
        // intent the system passes when it restarts a sticky service. The battery broadcast is
        // sticky, so the receiver gets the current state right away.
        if (intent == null || intent.getAction() == null || !intent.getAction().equalsIgnoreCase(STOP_ACTION)) {

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryChangeReceiver, intentFilter);
        } else {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryChangeReceiver);
    }

    private final BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The "ntf" setting turns charge notices off; when it has never been set it counts as
            // on.
            if (prefs.getBoolean("ntf", true)) {
                checkBatteryLevel(intent, context);
            }
        }
    };

    private void checkBatteryLevel(Intent batteryIntent, Context context) {
        // The level is scaled to a percent and rounded: level 45 of scale 50 gives 90, and 199 of
        // 200 gives 99.5, which rounds to 100.
        int currentLevel = (int) Math.round(100.0 * batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        boolean fullCharged = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB, AC or wireless plugs count as charging; unplugged reports 0 and a missing
        // extra gives -1, and both of these are false.
        boolean isCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        Log.d("BatteryNService", "current battery level: " + currentLevel);

        boolean isFullCharged = currentLevel == 100;
        // Both conditions must hold, so a phone at 100 percent that is off the charger gets no
        // notice.
        if (isCharging && isFullCharged) {
            showNotification(context, fullCharged, currentLevel);
        }

    }

    private void showNotification(Context context, boolean isFullCharged, int level) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String notificationText = "";
        // The text is picked by level: 100 gives fully_charged; 11 to 20, when not full, gives
        // getting_low; 10 or less, when not full, gives critically_low; any other level leaves the
        // text empty.
        if (level == 100) {
            notificationText = context.getString(R.string.fully_charged);
        } else if (!isFullCharged && level > 10 && level <= 20) {
            notificationText = context.getString(R.string.getting_low);
        } else if (!isFullCharged && level <= 10) {
            notificationText = context.getString(R.string.critically_low);
        }

        // onCreate made the channel on API 26 and up.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Power Saver")
                .setContentText(notificationText);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
