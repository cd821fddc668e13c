/*
 * Drives InfoActivity with battery broadcasts and checks three things: what its battery fragment
 * shows, where the summary button leads, and how the usage list gets filled. The helpers build
 * ACTION_BATTERY_CHANGED intents and read text views and the battery image's source drawable.
 * battery() is static and package-visible because NotificationsTest reuses it. A sticky broadcast
 * sent before the activity starts is delivered when the fragment registers, while later plain
 * broadcasts arrive only once the main looper is idled.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsavia.batterymanager.stat.StatsAnalyzer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Carries only level, scale, status and plugged; callers chain further extras onto the
     * returned intent.
     */
    static Intent battery(int level, int scale, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private static String text(InfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(InfoActivity activity) {
        // The resource id that the ImageView's drawable was created from, as recorded by its
        // shadow.
        return shadowOf(((ImageView) activity.findViewById(R.id.battery_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void batteryInfoIsShownAndRedrawnOnEachBroadcast() {
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PRESENT, true));
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        assertEquals("Good", text(activity, R.id.health_ltxt));
        assertEquals("Charging", text(activity, R.id.status_ltxt));
        // The charge shown is level over scale: 45 of 50 gives 90%.
        assertEquals("90%", text(activity, R.id.charged_ltxt));
        assertEquals("AC", text(activity, R.id.plugged_ltxt));
        // Voltage arrives in millivolts and temperature in tenths of a degree, so 4200 shows as
        // 4.20V and 315 as 31.5°C.
        assertEquals("4.20V", text(activity, R.id.voltage_ltxt));
        assertEquals("Li-ion", text(activity, R.id.technology_ltxt));
        assertEquals("31.5°C", text(activity, R.id.temperature_ltxt));
        assertEquals("true", text(activity, R.id.battery_present_ltxt));
        // Capacity is not among the extras sent, so only its unit is checked.
        assertTrue(text(activity, R.id.capacity_ltxt).endsWith("mAh"));
        assertEquals(R.drawable.battery_full, image(activity));

        app.sendBroadcast(battery(15, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Overheating", text(activity, R.id.health_ltxt));
        assertEquals("Discharging", text(activity, R.id.status_ltxt));
        assertEquals("15%", text(activity, R.id.charged_ltxt));
        // A plugged value of 0 shows as "Not reported".
        assertEquals("Not reported", text(activity, R.id.plugged_ltxt));
        // 15% picks battery_low here and 20% picks battery_medium below, so the bound between the
        // two lies above 15.
        assertEquals(R.drawable.battery_low, image(activity));

        app.sendBroadcast(battery(20, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(R.drawable.battery_medium, image(activity));
        assertEquals("Full", text(activity, R.id.status_ltxt));
        assertEquals("USB", text(activity, R.id.plugged_ltxt));
    }

    @Test
    public void summaryButtonOpensThePowerUsageSummary() {
        // The sticky broadcast gives the fragment a battery state to show at launch.
        app.sendStickyBroadcast(battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        activity.findViewById(R.id.summary_button).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * This host has no battery statistics service: the refresh yields an empty usage list, which
     * hides the placeholder, and the running apps task hands the list its adapter.
     */
    @Test
    public void usageListIsFilledOnceTheRefreshAndTheRunningAppsTaskReport() throws Exception {
        // The analyzer is a process-wide singleton: start from a fresh one, with no stats yet.
        Field instance = StatsAnalyzer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.sendStickyBroadcast(battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        View stub = activity.findViewById(R.id.stub_view);
        ListView list = (ListView) activity.findViewById(R.id.stats_list);
        // Polls every 20 ms, up to 100 times, until the refresh has hidden the stub and the task
        // has set an adapter, in whichever order the two come.
        for (int wait = 0; wait < 100 && (stub.getVisibility() != View.GONE || list.getAdapter() == null); wait++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(View.GONE, stub.getVisibility());
        assertNotNull(list.getAdapter());
        // An empty statistics result becomes an adapter with no rows rather than no adapter.
        assertEquals(0, list.getAdapter().getCount());
    }
}
