/*
 * Exercises MainActivity's switches, buttons and first-start dialogs against Robolectric's shadows
 * of Wi-Fi, Bluetooth, location, NFC, preferences and the consent library. Most tests set a device
 * state, launch the activity and flip a SwitchCompat with setChecked so its listener runs. They
 * then read either the shadowed system state or the next intent the activity started. Where a
 * switch is read again on resume, an ActivityController is kept to pause and resume the same
 * activity. Broadcast-driven updates reach the switches only after the main looper is idled.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.norsavia.batterymanager.service.BatteryNotificationService;
import com.norsavia.batterymanager.util.AdRequestBuilder;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SwitchCompat toggle(MainActivity activity, int id) {
        return (SwitchCompat) activity.findViewById(id);
    }

    /**
     * Takes the next intent from the shadow's queue, so each call uses one up; it throws
     * NullPointerException when nothing was started.
     */
    private String nextStartedAction(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    /** The launch: the day's tip and each switch showing the device state. */
    @Test
    public void startsOnTheDaysTipWithTheSwitchesShowingTheDevice() {
        // Wi-Fi state is sent as a sticky broadcast, so the activity receives it as soon as it
        // registers.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] tips = app.getResources().getStringArray(R.array.tips);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The array needs eight entries so that
        // index 7 exists, and its entry 0 is never picked.
        assertEquals(8, tips.length);
        assertEquals(tips[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)],
                ((TextView) activity.findViewById(R.id.tip_textview)).getText().toString());
        assertTrue(toggle(activity, R.id.wifi_togglebutton).isChecked());
        assertTrue(toggle(activity, R.id.bluetooth_togglebutton).isChecked());
        assertTrue(toggle(activity, R.id.gps_togglebutton).isChecked());
        // No "service" preference has been saved, so the notification switch starts off.
        assertFalse(toggle(activity, R.id.notification_service).isChecked());
    }

    @Test
    public void wifiSwitchTurnsWifiOnAndOffAndFollowsItsBroadcasts() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat wifiSwitch = toggle(activity, R.id.wifi_togglebutton);
        // setChecked fires the switch's listener, which turns Wi-Fi on through WifiManager; the
        // shadow keeps that state for the assertion.
        wifiSwitch.setChecked(true);
        assertTrue(wifi.isWifiEnabled());
        wifiSwitch.setChecked(false);
        assertFalse(wifi.isWifiEnabled());

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(wifiSwitch.isChecked());
        // A passing state leaves the switch where it is.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(wifiSwitch.isChecked());
    }

    @Test
    public void bluetoothSwitchAsksToEnableDisablesAndFollowsItsBroadcasts() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat bluetooth = toggle(activity, R.id.bluetooth_togglebutton);
        bluetooth.setChecked(true);
        // With the adapter off, checking the switch asks the user through ACTION_REQUEST_ENABLE
        // instead of turning Bluetooth on, and the shadow queues that intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction(activity));

        shadowOf(adapter).setEnabled(true);
        bluetooth.setChecked(false);
        assertFalse(adapter.isEnabled());

        // The adapter was just disabled, so it is set on again to agree with the STATE_ON
        // broadcast that follows.
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(bluetooth.isChecked());
        // Bluetooth is on now, so checking the switch asks nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothRowIsHiddenWithoutAnAdapter() {
        // With Bluetooth unsupported, the shadow's default adapter is null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.bluetooth_setting).getVisibility());
    }

    @Test
    public void gpsSwitchOpensLocationSettingsAndIsReadAgainOnResume() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The controller is kept so the same activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SwitchCompat gps = toggle(activity, R.id.gps_togglebutton);
        assertFalse(gps.isChecked());
        gps.setChecked(true);
        // Checking does not turn GPS on; it opens the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction(activity));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Resume reads the provider again, finds it on and checks the switch, and that check opens
        // no second settings screen.
        controller.pause().resume();
        assertTrue(gps.isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nfcSwitchOpensNfcSettings() {
        // NFC hardware is declared present, so the switch is enabled. Flipping it from whatever
        // state it shows opens the NFC settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat nfc = toggle(activity, R.id.nfc_togglebutton);
        assertTrue(nfc.isEnabled());
        nfc.setChecked(!nfc.isChecked());
        assertEquals(Settings.ACTION_NFC_SETTINGS, nextStartedAction(activity));
    }

    @Test
    public void nfcSwitchIsGreyedOutAndOffWithoutNfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat nfc = toggle(activity, R.id.nfc_togglebutton);
        assertFalse(nfc.isEnabled());
        assertFalse(nfc.isChecked());
    }

    /** The hidden mobile data calls fail on this host: the failure is swallowed and resume reads the state back. */
    @Test
    public void mobileDataSwitchSwallowsFailuresAndIsReadBackOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwitchCompat data = toggle(controller.get(), R.id.mobileinternet_togglebutton);
        data.setChecked(true);
        controller.pause().resume();
        // Off is what this host reports on resume, whatever the switch had been set to.
        assertFalse(data.isChecked());
    }

    @Test
    public void notificationSwitchSavesTheChoiceAndStartsOrStopsTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat service = toggle(activity, R.id.notification_service);
        service.setChecked(true);
        // Each getBoolean default is the opposite of the expected value, so the check proves the
        // key was written, not merely absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service", false));
        // The service is started with an explicit component, which the shadow queues.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryNotificationService.class.getName(), started.getComponent().getClassName());

        service.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service", true));
        assertEquals(BatteryNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void buttonsOpenTheScanTipsAndMoreSettingsScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.scan_button).performClick();
        assertEquals(ScanningActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tips_button).performClick();
        Intent tips = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        // The tips screen receives the day of week in "num", the same index used for the tip shown
        // on the main screen.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), tips.getIntExtra("num", 0));
        activity.findViewById(R.id.more_button).performClick();
        assertEquals(MoreSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** First start: the consent form shows, and the choice sets the status and the ad builder. */
    @Test
    public void consentFormOnFirstStartAppliesTheChoice() {
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Item 1 of the form's list is the non-personalized choice. It sets the consent status and
        // makes the ad builder put npa=1 into the AdMob network extras.
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("1", AdRequestBuilder.getInstance().buildRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // A known status shows no form on the next start.
        Robolectric.setupActivity(MainActivity.class);
        // Identity comparison: no newer dialog was created, because the status set on the first
        // start is known now.
        assertTrue(form == ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Without Google Play services on this host, the rate prompt is neither monitored nor shown. */
    @Test
    public void ratePromptWaitsForGooglePlayServices() {
        Robolectric.setupActivity(MainActivity.class);
        // No launch count is stored in the rate prompt's preference file, so the launch was not
        // counted.
        assertFalse(app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .contains("android_rate_launch_times"));
    }
}
