/*
 * Shows the live battery state of the device. onCreateView binds the text and image views, builds
 * a broadcast receiver and registers it with the host activity for battery-change broadcasts. Each
 * broadcast is decoded into health, status, plug, charge, voltage, temperature and presence
 * values, which the receiver writes straight into those views. Design capacity is read separately
 * by reflection on every broadcast. The receiver stays registered until onDestroyView, so the
 * views must be bound before registration.
 */
package com.norsavia.batterymanager.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norsavia.batterymanager.R;

public class BatteryInfoFragment extends Fragment {

    /**
     * Built by InitReceiver and kept so onDestroyView can unregister the same instance; it is null
     * once unregistered.
     */
    private BroadcastReceiver receiver;
    private TextView healthT;
    private TextView statusT;
    private TextView chargedT;
    private TextView pluggedT;
    private TextView voltageT;
    private TextView technologyT;
    private TextView temperatureT;
    private TextView battery_presentT;
    private TextView capacityT;
    private TextView remainT;
    private ImageView battery_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_battery_info, container, false);

        healthT = v.findViewById(R.id.health_ltxt);
        statusT = v.findViewById(R.id.status_ltxt);
        chargedT = v.findViewById(R.id.charged_ltxt);
        pluggedT = v.findViewById(R.id.plugged_ltxt);
        voltageT = v.findViewById(R.id.voltage_ltxt);
        technologyT = v.findViewById(R.id.technology_ltxt);
        temperatureT = v.findViewById(R.id.temperature_ltxt);
        battery_presentT = v.findViewById(R.id.battery_present_ltxt);
        capacityT = v.findViewById(R.id.capacity_ltxt);
        remainT = v.findViewById(R.id.remain_txt);
        battery_img = v.findViewById(R.id.battery_img);

        // The receiver must exist before it is registered, and the views above must already be
        // bound because its onReceive writes to them directly.
        InitReceiver();
        getActivity().registerReceiver(receiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the receiver but does not register it; each call replaces the previous instance, so
     * it must run before registerReceiver and once per registration.
     */
    private void InitReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra falls back to -1, which matches no case in the switches below
                // and so leaves the not-reported text.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                // The extra is in millivolts; for example, 4123 becomes 4.123f and is shown as
                // 4.12V further down.
                float voltage = (float) intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) / 1000;
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                // The extra is in tenths of a degree Celsius; for example, 312 becomes 31.2.
                float temperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;
                // Runs on every broadcast, so the reflective lookup repeats each update; it yields
                // 0 when the lookup fails.
                double capacity = getBatteryCapacity();

                // Text colour is set only in some branches, so a colour from an earlier broadcast
                // stays in place for the others.
                String h = context.getString(R.string.not_reported);
                switch(health) {
                    case BatteryManager.BATTERY_HEALTH_COLD:
                        h = context.getString(R.string.cold);
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        h = context.getString(R.string.dead);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        h = context.getString(R.string.good);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.green_glow));
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        h = context.getString(R.string.over_heating);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        h = context.getString(R.string.over_voltage);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        h = context.getString(R.string.unknown);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        h = context.getString(R.string.unspecified_failure);
                        healthT.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                }

                // Only FULL sets a colour; other statuses keep whatever colour the view already
                // has.
                String s = context.getString(R.string.not_reported);
                switch(status) {
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        s = context.getString(R.string.discharging);
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        s = context.getString(R.string.charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        s = context.getString(R.string.full);
                        statusT.setTextColor(ContextCompat.getColor(context,R.color.green));
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        s = context.getString(R.string.not_charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        s = context.getString(R.string.unknown);
                        break;
                }

                // Any plug value other than AC or USB keeps the not-reported text, including the
                // -1 fallback.
                String p = context.getString(R.string.not_reported);
                switch(plugged){
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        p = context.getString(R.string.ac);
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        p = context.getString(R.string.usb);
                        break;
                }
                // Integer percentage of level over scale, truncated: level 45 and scale 100 give
                // 45, while level 2 and scale 3 give 66 (200 / 3).
                int chrg = (level * 100) / scale;
                // The ranges below 20, 20 to 69, and 70 and up do not overlap and together cover
                // every int, so exactly one battery image is set per broadcast; the two lower
                // ranges share the same text colour.
                if (chrg < 20) {
                    chargedT.setTextColor(ContextCompat.getColor(context,R.color.green_glow));
                    battery_img.setImageResource(R.drawable.battery_low);
                }
                if (chrg < 70 && chrg >= 20){
                    chargedT.setTextColor(ContextCompat.getColor(context,R.color.green_glow));
                    battery_img.setImageResource(R.drawable.battery_medium);
                }
                if(chrg >= 70){
                    chargedT.setTextColor(ContextCompat.getColor(context,android.R.color.black));
                    battery_img.setImageResource(R.drawable.battery_full);
                }
                healthT.setText(h);
                statusT.setText(s);
                // The doubled percent sign prints a literal %, for example 45%.
                chargedT.setText(String.format("%d%%",chrg));
                pluggedT.setText(p);
                voltageT.setText(String.format("%.2fV",voltage));
                // Rounded to whole mAh, so a failed capacity lookup shows 0mAh.
                capacityT.setText(String.format("%.0fmAh",capacity));
                technologyT.setText(technology);
                // Float concatenation prints the value as Java renders it, for example 31.2°C,
                // without the fixed two decimals used for voltage.
                temperatureT.setText(temperature + "°C");
                // The %b conversion prints true or false.
                battery_presentT.setText(String.format("%b",present));
            }
        };
    }

    /**
     * Reads battery capacity through reflection in two steps. It first constructs the internal
     * PowerProfile class with the activity as context, then invokes getAveragePower with the
     * "battery.capacity" key on that object. Each step catches and prints its own exception. If
     * construction fails, the second step runs with a null target; any exception there also ends
     * in a return of 0.
     */
    private double getBatteryCapacity() {
        Object powerProfile = null;

        try {
            powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }


        return 0;
    }

    /**
     * Starts the system's power usage summary screen through the standard intent action.
     */
    public void onSummaryClick(View view) {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The receiver is kept until the fragment's view is destroyed, so updates continue while it is
     * paused; onCreateView registers a new one. Setting it to null makes a repeated call do
     * nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(receiver!=null){
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
