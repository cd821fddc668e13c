/*
 * Checks the battery notices posted as notification 1: those sent on battery and power broadcasts,
 * and those of BatteryNotificationService, whose own foreground notice also uses id 1.
 * noticeText() reads notice 1 and checks that its channel exists. send() broadcasts and idles the
 * main looper so receivers run, and sendToService() calls only the service's own receiver. The
 * "ntf" preference turns notices off. cancelAll clears notice 1 between steps so each assertion
 * sees only the latest step.
 */
package com.norsavia.batterymanager;

import static com.norsavia.batterymanager.InfoActivityTest.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.norsavia.batterymanager.service.BatteryNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns null when notice 1 is not posted, otherwise its body text.
     */
    private String noticeText() {
        Notification notice = shadowOf(notifications).getNotification(1);
        if (notice == null) return null;
        // The system drops a notice whose channel does not exist.
        assertNotNull(notifications.getNotificationChannel(notice.getChannelId()));
        return notice.extras.getString(Notification.EXTRA_TEXT);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the test reads notice 1.
        shadowOf(app.getMainLooper()).idle();
    }

    /** Delivers to the service's own receiver only: the manifest receivers post notice 1 too. */
    private void sendToService(BatteryNotificationService service, Intent intent) {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // Matches receivers declared as nested classes of the service and calls them directly,
            // with the service as context.
            if (registered.broadcastReceiver.getClass().getEnclosingClass() == BatteryNotificationService.class) {
                registered.broadcastReceiver.onReceive(service, intent);
            }
        }
    }

    private void notifyOff() {
        // commit writes synchronously, so receivers that read the preference right after see
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ntf", false).commit();
    }

    @Test
    public void powerConnectedAtFullChargeNotifiesUnlessNotificationsAreOff() {
        // Power connected carries no battery extras: the status is the last battery broadcast's.
        app.sendStickyBroadcast(battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // At 80% and charging, connecting power gives no notice.
        assertNull(noticeText());
        app.sendStickyBroadcast(battery(100, 100, BatteryManager.BATTERY_STATUS_FULL, 0));
        shadowOf(app.getMainLooper()).idle();
        // The full battery broadcast posts a fully charged notice of its own, so it is cleared
        // before the connect.
        notifications.cancelAll();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(app.getString(R.string.fully_charged), noticeText());

        notifications.cancelAll();
        notifyOff();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(noticeText());
    }

    @Test
    public void batteryChangedGivesFullLowAndCriticalNotices() {
        send(battery(100, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(app.getString(R.string.fully_charged), noticeText());
        // 30 of 200 is 15%, which gets the low notice. After clearing, 21% gives none and 10%
        // gives the critical one.
        send(battery(30, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(app.getString(R.string.getting_low), noticeText());
        notifications.cancelAll();
        send(battery(21, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertNull(noticeText());
        send(battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(app.getString(R.string.critically_low), noticeText());
    }

    /** Plugged in at a level that rounds to 100 posts "fully charged"; Cancel stops the service. */
    @Test
    public void notificationServicePostsFullChargeAndStopsOnCancel() {
        BatteryNotificationService service = Robolectric.buildService(BatteryNotificationService.class)
                .create().startCommand(0, 1).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        String title = running.extras.getString(Notification.EXTRA_TITLE);
        // The running notice's first action is Cancel; the shadow returns the intent its pending
        // intent would send.
        Intent cancel = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals(BatteryNotificationService.STOP_ACTION, cancel.getAction());

        // 198 of 200 is 99% while charging on AC, so notice 1 keeps the running title.
        sendToService(service, battery(198, 200, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(title, shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // 100% but discharging and unplugged: still the running title.
        sendToService(service, battery(100, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(title, shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // 199 of 200 is 99.5%, which rounds to 100, and wireless counts as plugged.
        sendToService(service, battery(199, 200, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertEquals(app.getString(R.string.fully_charged), noticeText());

        // Handing the Cancel intent to onStartCommand makes the service stop itself.
        service.onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationServiceKeepsQuietWhenNotificationsAreOff() {
        notifyOff();
        BatteryNotificationService service = Robolectric.buildService(BatteryNotificationService.class)
                .create().startCommand(0, 1).get();
        String title = shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
        // Full, plugged and at 100%, yet with "ntf" off notice 1 keeps the service's running
        // title.
        sendToService(service, battery(100, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(title, shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
