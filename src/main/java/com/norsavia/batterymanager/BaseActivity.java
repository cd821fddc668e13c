package com.norsavia.batterymanager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.norsavia.batterymanager.util.AdRequestBuilder;

/**
 * Base of the app's screens: the toolbar as action bar and the banner ad.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setUpToolBar() {
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    protected void loadAdView() {
        ((AdView) findViewById(R.id.adView)).loadAd(AdRequestBuilder.getInstance().buildRequest());
    }
}
