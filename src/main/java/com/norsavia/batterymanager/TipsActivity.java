/*
 * Shows one battery tip at a time from a string array, starting at the index passed in the "num"
 * extra (0 if absent) and moving to the next tip, with wraparound, on each Next click.
 */
package com.norsavia.batterymanager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TipsActivity extends BaseActivity {

    int day = 0;
    String[] tips = {};
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        setUpToolBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadAdView();
        if (getIntent().hasExtra("num")) {
            day = getIntent().getIntExtra("num", 0);
        }
        textView = findViewById(R.id.textView);
        tips = getResources().getStringArray(R.array.tips);
        textView.setText(tips[day]);
    }

    public void onNextClick(View view) {
        // Wraps to the first tip after the last one: with 5 tips, day 4 goes back to 0.
        if (day >= tips.length - 1) {
            day = 0;
        } else {
            day++;
        }
        textView.setText(tips[day]);
    }

}
