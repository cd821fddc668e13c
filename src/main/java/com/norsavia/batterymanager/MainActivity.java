/*
 * Main screen with switches for Wi-Fi, Bluetooth, GPS, mobile data and NFC, and a
 * preference-backed switch that starts or stops BatteryNotificationService. Switch states come
 * from system queries in onCreate and onResume and from two broadcast receivers that are
 * registered in onCreate and unregistered in onDestroy. onCheckedChanged handles the radio
 * switches, either changing the radio directly or opening a system settings screen. updateAll
 * detaches that shared listener before re-reading state, so its own setChecked calls do not loop
 * back into onCheckedChanged. onCreate also starts the ad-consent lookup and, when Google Play
 * services is available, a rating prompt.
 */
package com.norsavia.batterymanager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norsavia.batterymanager.service.BatteryNotificationService;
import com.norsavia.batterymanager.util.AdRequestBuilder;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * Listens to the five radio switches through its own onCheckedChanged; the notification switch has
 * a separate anonymous listener.
 */
public class MainActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Wi-Fi manager taken from the application context in onCreate; onCheckedChanged uses it to
     * switch Wi-Fi.
     */
    WifiManager manager;
    SwitchCompat wifiToggleButton;
    SwitchCompat bluetoothToggleButton;
    SwitchCompat gpsToggleButton;
    SwitchCompat mobileDataToggleButton;
    SwitchCompat nfcToggleButton;
    SwitchCompat notificationToggle;
    /**
     * Default Bluetooth adapter, or null when the device has none; in that case onCreate hides the
     * bluetooth_setting view.
     */
    BluetoothAdapter mBluetoothAdapter;

    LocationManager lm;

    /**
     * Status codes for setGPSStatus: GPS_DISABLED unchecks the GPS switch, while NO_FIX and FIX
     * both check it.
     */
    private final static int GPS_DISABLED = 0;

    private final static int NO_FIX = 1;

    private final static int FIX = 2;
    /**
     * Calendar.DAY_OF_WEEK from the last onResume, 1 for Sunday through 7 for Saturday; it indexes
     * the tips array and is passed to TipsActivity as "num".
     */
    int day = 0;
    int isGPSFixed = NO_FIX;
    private TextView tipTv;
    /**
     * Created in onCreate only while null, registered there, and unregistered and nulled in
     * onDestroy.
     */
    private BroadcastReceiver wifiReceiver, bluetoothReceiver;
    private ConsentForm mConsentForm;

    /**
     * Turns mobile data on or off by reflection: it reads the ConnectivityManager's private
     * mService field and invokes that object's setMobileDataEnabled(boolean). Any exception, such
     * as a missing field or method or a wrapped permission failure, is swallowed, so the switch
     * keeps the user's position until updateAll re-reads the state on the next onResume.
     */
    private void setMobileDataEnabled(boolean enabled) {
        try {
            final ConnectivityManager conman = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // Resolving the runtime class gives the concrete implementation that declares
            // mService; getDeclaredField does not search superclasses.
            final Class<?> conmanClass = Class.forName(conman.getClass()
                    .getName());
            final Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            // The field and the method are not public, so both need setAccessible before they can
            // be read or invoked.
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField
                    .get(conman);
            final Class<?> iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager,
                    enabled);
        } catch (final Exception e) {

        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts the asynchronous consent lookup; its callbacks may later show a consent form over
        // this activity.
        setupConsent();

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();      //初始化设备google服务的可用情况
        if (availability.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS) {
            //google Play可用，显示评价 dialog，启动2次后可显示，每5天提醒一次
            AppRate.with(this).setInstallDays(0).setLaunchTimes(2).setRemindInterval(5).setShowLaterButton(true).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
                @Override
                public void onClickButton(int which) {
                    Log.d(MainActivity.class.getName(), Integer.toString(which));
                }
            }).monitor();
            AppRate.showRateDialogIfMeetsConditions(this);
        }


        wifiToggleButton = findViewById(R.id.wifi_togglebutton);
        bluetoothToggleButton = findViewById(R.id.bluetooth_togglebutton);
        gpsToggleButton = findViewById(R.id.gps_togglebutton);

        mobileDataToggleButton = findViewById(R.id.mobileinternet_togglebutton);
        nfcToggleButton = findViewById(R.id.nfc_togglebutton);

        tipTv = findViewById(R.id.tip_textview);

        //Notification toggle
        notificationToggle = findViewById(R.id.notification_service);
        // Restores the switch from the "service" preference (false if never set) before its
        // listener is attached, so this setChecked neither starts nor stops the service.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationEnabled = pref.getBoolean("service", false);
        notificationToggle.setChecked(notificationEnabled);
        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit writes synchronously, so the stored preference matches the switch before
                // the service is started or stopped.
                pref.edit().putBoolean("service", isChecked).commit();

                Intent intent = new Intent(MainActivity.this, BatteryNotificationService.class);
                if (isChecked) {
                    // Start/Stop the battery notification service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } else {
                    stopService(intent);
                }
            }
        });

        //Wi-Fi manager
        manager = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE));


        //Hide Bluetooth setting when there is no adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {

            findViewById(R.id.bluetooth_setting).setVisibility(
                    View.GONE);
        }
        //init NFC
        initNFCToggle();


        // The null checks create each receiver once per instance; the receivers only update
        // switches and are registered further down.
        if (wifiReceiver== null) {
            InitReceiverWiFi();
        }

        if (bluetoothReceiver == null) {
            InitReceiverBluetooth();
        }


        //init GPS
        initGPSToggle();

        // Listeners are attached after initNFCToggle and initGPSToggle have run, so those first
        // setChecked calls do not open settings screens.
        wifiToggleButton.setOnCheckedChangeListener(this);

        bluetoothToggleButton.setOnCheckedChangeListener(this);

        gpsToggleButton.setOnCheckedChangeListener(this);

        mobileDataToggleButton.setOnCheckedChangeListener(this);

        nfcToggleButton.setOnCheckedChangeListener(this);



        // This local lookup shadows the field and only sets the first Bluetooth switch state;
        // onCheckedChanged uses the field.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            bluetoothToggleButton.setChecked(false);
        } else {

            if (!mBluetoothAdapter.isEnabled()) {
                bluetoothToggleButton.setChecked(false);
            } else {
                bluetoothToggleButton.setChecked(true);
            }
        }

        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // Wi-Fi state at once; nothing else in this class reads the Wi-Fi state to set the switch.
        if (wifiReceiver != null) {
            registerReceiver(wifiReceiver, new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        if (bluetoothReceiver != null) {
            registerReceiver(bluetoothReceiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // DAY_OF_WEEK is used directly as the index, so the tips array needs at least eight
        // entries; on a Wednesday day is 4 and tipsDay[4] is shown.
        Calendar c = Calendar.getInstance();
        day = c.get(Calendar.DAY_OF_WEEK);
        String[] tipsDay = getResources().getStringArray(R.array.tips);
        tipTv.setText(tipsDay[day]);
        // Re-reads radio state after the user returns from the settings screens that the switches
        // open.
        updateAll();
    }

    /**
     * Re-reads GPS, NFC and mobile data with their listeners detached, because setChecked fires
     * onCheckedChanged on a real change, which would open settings screens or call
     * setMobileDataEnabled again. Wi-Fi and Bluetooth are left to their receivers.
     */
    private void updateAll() {
        // update GPS, NFC and mobile data state
        gpsToggleButton.setOnCheckedChangeListener(null);
        mobileDataToggleButton.setOnCheckedChangeListener(null);
        nfcToggleButton.setOnCheckedChangeListener(null);

        initGPSToggle();
        initNFCToggle();

        mobileDataToggleButton.setChecked(isMobileOn());
        gpsToggleButton.setOnCheckedChangeListener(this);
        mobileDataToggleButton.setOnCheckedChangeListener(this);
        nfcToggleButton.setOnCheckedChangeListener(this);
    }

    public void onScanningClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScanningActivity.class);
        startActivity(intent);
    }


    /**
     * Calls ConnectivityManager's non-public getMobileDataEnabled by reflection; any failure
     * leaves the result false, so mobile data then shows as off.
     */
    private boolean isMobileOn() {
        final ConnectivityManager conman = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        boolean mMobileOn = false;
        try {
            Class<?> c = Class.forName(conman.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            mMobileOn = (Boolean) m.invoke(conman);
        } catch (Exception e) {

        }
        return mMobileOn;
    }


    /**
     * Checks the GPS switch when the GPS location provider is enabled. It calls setChecked with
     * whatever listener is attached, which is why updateAll detaches that listener first.
     */
    private void initGPSToggle() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsToggleButton.setChecked(true);
        } else {
            gpsToggleButton.setChecked(false);
        }

    }

    /**
     * Only WIFI_STATE_DISABLED and WIFI_STATE_ENABLED move the switch; the transitional enabling
     * and disabling states are ignored, so the switch changes only when a change finishes.
     */
    private void InitReceiverWiFi() {
        wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as WIFI_STATE_UNKNOWN, which matches no case.
                int wifi_state = intent
                        .getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifi_state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiToggleButton.setChecked(false);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiToggleButton.setChecked(true);
                        break;
                }
            }
        };
    }

    /**
     * Only STATE_ON and STATE_OFF move the switch; the turning-on and turning-off states, and a
     * missing extra read as ERROR, leave it unchanged.
     */
    private void InitReceiverBluetooth() {

        bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                int extraState = intent
                        .getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                switch (extraState) {
                    case BluetoothAdapter.STATE_ON:
                        bluetoothToggleButton.setChecked(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothToggleButton.setChecked(false);
                        break;
                }
            }
        };
    }

    /**
     * With an adapter the switch mirrors isEnabled; without one it is disabled and unchecked so
     * the user cannot flip it.
     */
    private void initNFCToggle() {
        final NfcAdapter nfcManager = NfcAdapter
                .getDefaultAdapter(getApplicationContext());

        if (nfcManager != null) {
            nfcToggleButton.setChecked(nfcManager.isEnabled());
        } else {
            nfcToggleButton.setEnabled(false);
            nfcToggleButton.setChecked(false);
        }
    }

    /**
     * The public NfcAdapter API has no call to turn NFC on or off, so for both directions this
     * opens the NFC settings screen on API 16 and up, or the general wireless settings before
     * that. onResume re-reads the state when the user comes back.
     */
    private void setNFCEnabled(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
        initNFCToggle();

    }

    private void turnGPSOn() {
        turnGPSOff();
    }

    /**
     * Both GPS directions end here: the location source settings screen is opened in a new task,
     * and onResume re-reads the provider state afterwards.
     */
    private void turnGPSOff() {
        Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shared handler for the five radio switches, reached both from user taps and from setChecked
     * while it is attached. Wi-Fi is switched through WifiManager, Bluetooth is turned on through
     * the system enable prompt and off by disable(), and GPS, NFC and mobile data go through their
     * helper methods.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (buttonView == wifiToggleButton) {
                manager.setWifiEnabled(true);
            }
            if (buttonView == bluetoothToggleButton) {

                if (!mBluetoothAdapter.isEnabled()) {

                    // ACTION_REQUEST_ENABLE shows a system prompt; bluetoothReceiver then confirms
                    // the switch when the adapter reaches STATE_ON.
                    Intent enableBTIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBTIntent);
                }
            }
            if (buttonView == gpsToggleButton) {
                turnGPSOn();
            }
            if (buttonView == mobileDataToggleButton) {
                setMobileDataEnabled(true);
            }
            if (buttonView == nfcToggleButton) {
                setNFCEnabled(true);
            }
        }
        else {
            if (buttonView == wifiToggleButton) {
                manager.setWifiEnabled(false);
            }
            if (buttonView == bluetoothToggleButton) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
            if (buttonView == gpsToggleButton) {
                turnGPSOff();
            }
            if (buttonView == mobileDataToggleButton) {
                setMobileDataEnabled(false);
            }
            if (buttonView == nfcToggleButton) {
                setNFCEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onTipsClick(View v) {
        Intent intent = new Intent(getApplicationContext(),
                TipsActivity.class);
        intent.putExtra("num", day);
        startActivity(intent);
    }

    public void onMoreClick(View v) {
        Intent intent = new Intent(getApplicationContext(),
                MoreSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the given status in isGPSFixed, but displays GPS_DISABLED whenever lm is null or the
     * GPS provider is off.
     */
    private void setGPSStatus(int status) {
        isGPSFixed = status;
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = GPS_DISABLED;
        }
        switch (status) {
            case NO_FIX:
            case FIX:

                gpsToggleButton.setChecked(true);
                break;
            case GPS_DISABLED:
                gpsToggleButton.setChecked(false);
            default:
                break;
        }
    }

    /**
     * Unregisters both receivers registered in onCreate and nulls them; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, which is caught and printed.
     */
    @Override
    protected void onDestroy() {
        try {
            lm = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
            if (bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }

        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * Asks the consent SDK for this app's status using the publisher id from resources. On success
     * the status is applied by rememberConsentStatus, and only UNKNOWN leads to building the
     * consent form; a failed lookup changes nothing.
     */
    private void setupConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String publisherId = getString(R.string.admob_publisher_id);
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                rememberConsentStatus(consentStatus);
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    setupConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });

    }

    /**
     * Drives the form built in setupConsentForm: loading finishes asynchronously, and the form is
     * shown only while the activity is not finishing, since a dialog cannot be shown over a
     * finishing activity. On close, the chosen status is saved in ConsentInformation, and
     * NON_PERSONALIZED switches AdRequestBuilder to non-personalized ads.
     */
    private ConsentFormListener mConsentFormListener = new ConsentFormListener() {
        @Override
        public void onConsentFormLoaded() {
            // Consent form loaded successfully.
            if (mConsentForm != null && !isFinishing()) {
                mConsentForm.show();
            }
        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(consentStatus);
            AdRequestBuilder.getInstance().setNonPersonalizedAds(consentStatus == ConsentStatus.NON_PERSONALIZED);
        }

        @Override
        public void onConsentFormError(String errorDescription) {
            // Consent form error.
        }
    };
    /**
     * Applies a status in three places: AdRequestBuilder (non-personalized only for
     * NON_PERSONALIZED), ConsentInformation, and the "personalized_ads" preference (true only for
     * PERSONALIZED). For UNKNOWN both flags come out false.
     */
    private void rememberConsentStatus(ConsentStatus consentStatus) {
        boolean consentNonPersonalized = consentStatus == ConsentStatus.NON_PERSONALIZED;
        AdRequestBuilder.getInstance().setNonPersonalizedAds(consentNonPersonalized);
        ConsentInformation.getInstance(this).setConsentStatus(consentStatus);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("personalized_ads", consentStatus == ConsentStatus.PERSONALIZED);
        editor.commit();
    }

    /**
     * Builds a form that offers both personalized and non-personalized ads, links it to the
     * privacy page and starts loading it; the form is kept in mConsentForm so onConsentFormLoaded
     * can show it.
     */
    private void setupConsentForm() {
        URL privacyUrl;
        try {
            privacyUrl = new URL("http://app-policy.example/privacy.html");
            mConsentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(mConsentFormListener)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            mConsentForm.load();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }



}
