/*
 * Secondary settings screen with a notification switch stored in the "ntf" preference, an
 * airplane-mode switch that opens the system airplane settings, a personalized-ads switch, and
 * rows for display sleep time and keyboard settings. onCreate wires the switches, and onResume
 * calls updateAll to re-read airplane mode and the screen-off timeout, since both can change while
 * system screens are open. The display sleep dialog writes the chosen timeout to Settings.System
 * and then redraws the row through updateDisplaySleepTime.
 */
package com.norsavia.batterymanager;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.norsavia.batterymanager.util.AdRequestBuilder;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.concurrent.TimeUnit;

public class MoreSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private SwitchCompat notifyToggleButton, airplaneToggleButton;
    private View mPersonalizedAdsMenu;
    private SwitchCompat mPersonalizedAdsSwitch;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_settings);
        setUpToolBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        notifyToggleButton = findViewById(R.id.notifications_togglebutton);
        airplaneToggleButton = findViewById(R.id.airplane_togglebutton);

        // The ads row is shown only when the consent SDK reports an EEA or unknown location;
        // otherwise it is hidden and no listener is attached.
        mPersonalizedAdsMenu = findViewById(R.id.personalized_ads_menu_item);
        mPersonalizedAdsSwitch = findViewById(R.id.personalized_ads_toggle);
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            mPersonalizedAdsMenu.setVisibility(View.GONE);
        } else {
            // The switch starts checked only for PERSONALIZED, so UNKNOWN shows as off. A flip
            // sets the consent status and mirrors it into AdRequestBuilder by reading the status
            // back.
            mPersonalizedAdsSwitch.setChecked(consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED);
            mPersonalizedAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    consentInformation.setConsentStatus(b ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                    AdRequestBuilder.getInstance().setNonPersonalizedAds(consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED);
                }
            });
        }

        // The switch is restored before its listener is attached, so restoring does not write the
        // preference again.
        initNotificationsToggle();
        notifyToggleButton.setOnCheckedChangeListener(this);
        airplaneToggleButton.setOnCheckedChangeListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAll();
    }

    /**
     * Reads airplane mode from Settings.Global on API 17 and up and from Settings.System before
     * that; a missing value counts as off. The listener is detached during setChecked so this sync
     * does not open airplane settings.
     */
    private void updateAll(){
        airplaneToggleButton.setOnCheckedChangeListener(null);
        boolean isEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = Settings.Global.getInt(this.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isEnabled = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        airplaneToggleButton.setChecked(isEnabled);
        airplaneToggleButton.setOnCheckedChangeListener(this);
        updateDisplaySleepTime();
    }

    /**
     * Reads screen_off_timeout in milliseconds, using 0 when it is missing, and shows it in the
     * display sleep row. Under 60 s it is shown in seconds, 60 to 119 s as a single minute, and
     * 120 s and up as minutes. For example, 90000 ms is 90 s, and toMinutes truncates it to 1
     * minute; 600000 ms gives 10 minutes.
     */
    private void updateDisplaySleepTime(){
        int sleepTime = Settings.System.getInt(this.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
        System.out.print(sleepTime);
        long sec  = TimeUnit.MILLISECONDS.toSeconds(sleepTime);
        String time;
        if(sec>=60 && sec<120){
            long min = TimeUnit.MILLISECONDS.toMinutes(sleepTime);
            time = String.format(getResources().getString(R.string.sleep_after),min,getString(R.string.minute));
        }else if(sec>=120){
            long min = TimeUnit.MILLISECONDS.toMinutes(sleepTime);
            time = String.format(getResources().getString(R.string.sleep_after),min,getString(R.string.minutes));
        }else{
            time = String.format(getResources().getString(R.string.sleep_after),sec,getString(R.string.seconds));
        }
        ((TextView) findViewById(R.id.display_sleep_time)).setText(time);
    }

    private void initNotificationsToggle() {
        // "ntf" defaults to true, so notifications count as on until the user turns them off.
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ntf", true);

        if (isEnabled) {
            notifyToggleButton.setChecked(true);
        } else {
            notifyToggleButton.setChecked(false);
        }
    }

    /**
     * commit writes synchronously; the re-read then sets the switch to the value it already holds,
     * and CompoundButton does not report an unchanged value to listeners.
     */
    private void setNotifyEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("ntf", isEnabled);
        editor.commit();

        initNotificationsToggle();
    }



    /**
     * The user changes airplane mode in the system screen opened here, whichever way the switch
     * was flipped; if no activity handles the action, the exception is only logged. onResume
     * re-reads the real state on return.
     */
    private void setAirplaneEnabled(boolean isEnabled) {
        try {
            final Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("exception", "" + e);
        }
    }


    /**
     * The notification switch stores its new value, while the airplane switch opens system
     * settings in either direction.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (buttonView == notifyToggleButton) {
                setNotifyEnabled(true);
            }
            if (buttonView == airplaneToggleButton) {
                setAirplaneEnabled(true);
            }
        }
        else {
            if (buttonView == notifyToggleButton) {
                setNotifyEnabled(false);
            }
            if (buttonView == airplaneToggleButton) {
                setAirplaneEnabled(false);

            }
        }
    }

    /**
     * Offers six fixed choices whose list positions 0 to 5 are the indexes setTimeout maps to
     * milliseconds, so the labels and that switch must stay in the same order.
     */
    private void showChooseDisplayTimeDialog(){
        CharSequence[] new_sleep_time = {"15 "+ getString(R.string.seconds),
                "30 "+getString(R.string.seconds),
                "1 "+getString(R.string.minute),
                "2 "+getString(R.string.minutes),
                "10 "+getString(R.string.minutes),
                "30 "+getString(R.string.minutes)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.display_sleep));
        builder.setItems(new_sleep_time, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setTimeout(which);
            }
        });
        builder.show();
    }

    /**
     * Maps a list index to a timeout in milliseconds; for example 3 gives 120000, which
     * updateDisplaySleepTime shows as 2 minutes. Any other index writes -1. Writing to
     * Settings.System needs the WRITE_SETTINGS permission, and putInt throws SecurityException
     * without it.
     */
    private void setTimeout(int which){
        int timeout = 600000;
        switch (which) {
            case 0:
                timeout = 15000;
                break;
            case 1:
                timeout = 30000;
                break;
            case 2:
                timeout = 60000;
                break;
            case 3:
                timeout = 120000;
                break;
            case 4:
                timeout = 600000;
                break;
            case 5:
                timeout = 1800000;
                break;
            default:
                timeout = -1;
                break;
        }
        Settings.System.putInt(this.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,timeout);
        updateDisplaySleepTime();

    }

    public void onDisplaySleepClick(View v){
        showChooseDisplayTimeDialog();
    }

    /**
     * Opens the hardware keyboard settings and, when no activity handles that action, the input
     * method settings instead.
     */
    private void setSoundKeyboard(boolean isEnabled) {
        try {
            final Intent intent = new Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("exception", "" + e);
            final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    public void onKbClick(View v){
        setSoundKeyboard(true);
    }
}
