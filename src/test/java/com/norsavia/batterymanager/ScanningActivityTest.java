/*
 * Robolectric tests for ScanningActivity. They cover the progress ring and the Info button it
 * reveals, the back key ignored while the ring runs, the promotion logos that open an installed
 * app or its store page, and the ad requests. Each test builds the activity with setupActivity,
 * then runs the main looper or clicks views. It checks its results through the intents and state
 * the shadows record.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.norsavia.batterymanager.util.AdManager;
import com.norsavia.batterymanager.util.AdRequestBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {
    /**
     * One Application is shared by the test and the activities it creates, so package-manager
     * entries added to its shadow before setupActivity are what the activity's clicks resolve
     * against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The ring starts at 12%, ends early once StatsAnalyzer reports the refresh, and Info shows. */
    @Test
    public void ringStopsWhenTheAnalysisHasFinishedAndInfoShows() throws InterruptedException {
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        View info = activity.findViewById(R.id.button);
        // Info stays hidden until the analysis has finished.
        assertEquals(View.GONE, info.getVisibility());
        // Back is pressed right after the ring starts running: it is ignored.
        new Handler(activity.getMainLooper()).postDelayed(activity::onBackPressed, 500);
        // idleFor moves the looper clock 500 ms ahead, so the posted back press actually runs
        // before the isFinishing check.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isFinishing());

        // The ring alone would take 89 ticks of 50 ms to reach 100.
        for (int wait = 0; wait < 100 && info.getVisibility() != View.VISIBLE; wait++) {
            // Each pass waits 20 ms of real time and then runs the main-looper tasks that are due.
            // The loop gives up after 100 passes, about 2 seconds, if Info never appears.
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(activity.getString(R.string.now_you_can_see),
                ((TextView) activity.findViewById(R.id.wait)).getText().toString());
        String loaded = ((TextView) activity.findViewById(R.id.loaded_ltxt)).getText().toString();
        // The percentage is still below 100%, so Info was revealed by the analysis finishing and
        // not by the ring completing.
        assertFalse(loaded.equals("100%"));

        // Info starts InfoActivity and also finishes the scanning screen.
        info.performClick();
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoLaunchesTheInstalledApp() {
        // The package needs an ApplicationInfo with a matching packageName to be installed in the
        // shadow package manager.
        PackageInfo antivirus = new PackageInfo();
        antivirus.packageName = "com.norsavia.androiddefender";
        antivirus.applicationInfo = new ApplicationInfo();
        antivirus.applicationInfo.packageName = antivirus.packageName;
        shadowOf(app.getPackageManager()).installPackage(antivirus);
        ComponentName launcher = new ComponentName(antivirus.packageName, antivirus.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // The MAIN/LAUNCHER filter on the added activity is what lets the package manager find a
        // launch intent for the package.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        activity.findViewById(R.id.logo_antivirus).performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void logoOfAMissingAppOpensItsStorePage() {
        // Nothing is installed under the uninstaller's package here, so its logo opens a market:
        // details page instead of launching the app.
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        activity.findViewById(R.id.logo_uninstaller).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The '&' after the id shows that further query parameters follow the package id.
        assertTrue(store.getDataString().startsWith("market://details?id=info.norsavia.catsuninstaller&"));
    }

    @Test
    public void logoFallsBackToTheWebStoreWithoutAStoreApp() {
        // With checkActivities on, starting an intent that nothing resolves throws, so the market:
        // intent fails and the web URL must be used. Only that exact URL, referrer included, is
        // given a resolver.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=info.norsavia.catsuninstaller&referrer=utm_source%3DBattery%2520Manager%26utm_medium%3Dapp%26utm_term%3DCross%2520Promotion")),
                browser());
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        activity.findViewById(R.id.logo_uninstaller).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://play.google.com/store/apps/details?id=info.norsavia.catsuninstaller&"));
    }

    /**
     * A minimal resolver entry for the web-store intent, with only the activity's package and name
     * filled in.
     */
    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        return info;
    }

    /** The banner and the interstitial are loaded with AdRequestBuilder's request. */
    @Test
    public void bannerAndInterstitialAreLoaded() {
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        AdView banner = (AdView) activity.findViewById(R.id.adView);
        assertEquals(activity.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        // setup already started loading the banner and, through the AdManager singleton, the
        // interstitial.
        assertTrue(banner.isLoading());
        assertTrue(AdManager.getInstance(app).isLoading());
        // The builder is a shared singleton, so the flag is set before building. With personalised
        // ads allowed, the AdMob extras hold rating G and no npa key.
        AdRequestBuilder.getInstance().setNonPersonalizedAds(false);
        Bundle extras = AdRequestBuilder.getInstance().buildRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("G", extras.getString("max_ad_content_rating"));
        assertFalse(extras.containsKey("npa"));
    }
}
