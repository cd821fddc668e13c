/*
 * Robolectric tests for the battery-percentage widget and ScreenMonitorService, driven by sticky
 * battery broadcasts built with InfoActivityTest.battery. They check that the widget draws its
 * ring and percentage and redraws on the app's CHANGED broadcast. They also check that enabling
 * it, and a later boot, set up an alarm and screen receivers that disabling removes. A last test
 * checks that the service caches level and status only while the screen is on. Helpers send
 * explicit broadcasts to the provider and run the main looper so receivers finish before each
 * assertion.
 */
package com.norsavia.batterymanager;

import static com.norsavia.batterymanager.InfoActivityTest.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsavia.batterymanager.appwidget.BatteryPercentageWidgetProvider;
import com.norsavia.batterymanager.service.ScreenMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The action of the broadcast that the service sends and the widget redraws on.
     */
    private final String changed = app.getPackageName() + ".CHANGED";

    private boolean listensTo(String action) {
        // True when any receiver registered with the shadow application, at run time or otherwise,
        // matches the action.
        return !shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    private void sendToWidget(String action) {
        // The explicit component makes only the widget provider receive the action. Idling
        // afterwards lets onReceive run before the caller asserts.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, BatteryPercentageWidgetProvider.class)));
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsTheRingAndPercentAndOpensTheApp() {
        // The first two arguments act as level and scale: 45 of 50 is shown below as 90%. The
        // broadcast is sticky, so a later read of the battery state returns it.
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget runs the provider's update for a new widget id and inflates its layout.
        int id = shadowOf(manager).createWidget(BatteryPercentageWidgetProvider.class, R.layout.battery_percentage_widget);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("90%", ((TextView) widget.findViewById(R.id.percentage_txt)).getText().toString());
        ImageView ring = (ImageView) widget.findViewById(R.id.battery_progress_image);
        // The ring is drawn into a bitmap rather than set from a resource.
        assertNotNull(((BitmapDrawable) ring.getDrawable()).getBitmap());

        // The app's own CHANGED broadcast redraws it.
        app.sendStickyBroadcast(battery(30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        app.sendBroadcast(new Intent(changed));
        shadowOf(app.getMainLooper()).idle();
        // The widget's view is fetched again so the check reads the state after the redraw.
        widget = shadowOf(manager).getViewFor(id);
        assertEquals("30%", ((TextView) widget.findViewById(R.id.percentage_txt)).getText().toString());

        // The ring carries the click that opens MainActivity.
        widget.findViewById(R.id.battery_progress_image).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** From Android O, a placed widget sets a 5-minute alarm and runtime receivers, again after boot. */
    @Test
    public void enabledWidgetMonitorsTheBatteryAndDoesSoAgainAfterBoot() {
        app.sendStickyBroadcast(battery(60, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // Disabled in a process that never enabled it: nothing to unregister.
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // The platform hands a manifest receiver a context that may not register receivers.
        new BatteryPercentageWidgetProvider().onEnabled(new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                if (receiver != null) throw new ReceiverCallNotAllowedException("receiver context");
                return super.registerReceiver(null, filter);
            }
        });
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 5 * 60 * 1000 = 300000 ms between repeats of the scheduled alarm.
        assertEquals(5 * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
        assertTrue(listensTo(Intent.ACTION_SCREEN_ON));
        assertTrue(listensTo(Intent.ACTION_SCREEN_OFF));

        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(listensTo(Intent.ACTION_SCREEN_ON));

        // A boot broadcast alone, with no new onEnabled, registers the screen receivers again.
        sendToWidget(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(listensTo(Intent.ACTION_SCREEN_ON));
        assertTrue(listensTo(Intent.ACTION_SCREEN_OFF));
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
    }

    /** The service caches level and status while the screen is on and broadcasts each change. */
    @Test
    public void screenMonitorCachesTheLevelWhileTheScreenIsOn() {
        app.sendStickyBroadcast(battery(37, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // create() runs onCreate, which reads the sticky level 37 and sends a CHANGED broadcast at
        // once.
        ServiceController<ScreenMonitorService> service = Robolectric.buildService(ScreenMonitorService.class).create();
        assertEquals(37, ScreenMonitorService.getBatteryLevelPercent());
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, ScreenMonitorService.getBatteryStatus());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> changed.equals(i.getAction())));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        // While the screen is off, a change to 36% charging leaves the cached 37 untouched.
        app.sendStickyBroadcast(battery(36, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(37, ScreenMonitorService.getBatteryLevelPercent());

        // Earlier broadcasts are cleared so the check below proves that a new CHANGED was sent
        // when the screen came on.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app.getMainLooper()).idle();
        // The level and status are static, so they are read without the service object and re-read
        // when the screen turns on.
        assertEquals(36, ScreenMonitorService.getBatteryLevelPercent());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, ScreenMonitorService.getBatteryStatus());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> changed.equals(i.getAction())));
        service.destroy();
    }
}
