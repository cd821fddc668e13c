package com.norsavia.batterymanager;

import android.os.Bundle;
import android.view.View;

import com.norsavia.batterymanager.fragment.BatteryInfoFragment;

/**
 * Battery details and battery usage by app, one fragment each.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }

    /**
     * The layout's onClick is looked up on the activity, so the click is handed to the fragment.
     */
    public void onSummaryClick(View view) {
        ((BatteryInfoFragment) getSupportFragmentManager().findFragmentById(R.id.battery_info_fragment))
                .onSummaryClick(view);
    }
}
