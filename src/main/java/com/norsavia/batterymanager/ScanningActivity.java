/*
 * Shows a timed scanning screen: a worker thread posts a tick to the main-thread handler every 50
 * ms, and each tick moves a circular progress bar and percent label up by one. Ticking stops once
 * the value passes 100 or the stats analyzer reports it is done, and then the info button appears.
 * onStart starts the thread after a 500 ms delay, onResume asks the shared StatsAnalyzer to
 * refresh with this activity as its listener, and onStop halts the loop through the shared
 * mIsRunning flag. Back is ignored while ticking, and static helpers open another package's
 * launcher activity or, failing that, its store page.
 */
package com.norsavia.batterymanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsavia.batterymanager.stat.StatAnalyzerListener;
import com.norsavia.batterymanager.stat.StatsAnalyzer;
import com.norsavia.batterymanager.ui.CircularProgressBar;
import com.norsavia.batterymanager.util.AdManager;

public class ScanningActivity extends BaseActivity implements StatAnalyzerListener {

    private TextView waitText, loadedLabel;
    private Button infoButton;
    /**
     * Set by onAnalyzeFinish; once true, the next tick ends the animation whatever the current
     * progress is.
     */
    private boolean isAnalyzingFinished = false;
    private CircularProgressBar pb;
    /**
     * Shared by the worker loop and the main thread: the loop keeps sending ticks only while this
     * is true, and back is ignored while it is true.
     */
    private boolean mIsRunning = false;
    /**
     * Next value to show. onStart resets it to 12, so the bar needs 89 ticks of about 50 ms each,
     * roughly 4.5 seconds, before the value passes 100.
     */
    private int progress = 1;
    /**
     * Built when the activity is constructed; a Thread can be started only once, so onStart
     * replaces it when start throws.
     */
    Thread background = createScanningThread();
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Finishing tick: clearing the flag ends the worker loop after its current sleep, and
            // a message sent during that last sleep just runs this branch again.
            if(progress > 100 || isAnalyzingFinished){
                mIsRunning = false;
                waitText.setText(getResources().getString(R.string.now_you_can_see));
                infoButton.setVisibility(View.VISIBLE);
            }else{
                loadedLabel.setText(String.format("%d%%", progress));
                // Post-increment: the bar shows the current value, and the next tick shows one
                // more.
                pb.setProgress(progress++);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);
        loadAdView();
        AdManager.getInstance(getApplicationContext());
        pb = findViewById(R.id.circular_progress_bar);
        waitText = findViewById(R.id.wait);
        infoButton = findViewById(R.id.button);
        loadedLabel = findViewById(R.id.loaded_ltxt);
    }

    public void onStart() {
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progress = 12;
                mIsRunning = true;
                try {
                    // On a second onStart the old thread has already been started, so start throws
                    // IllegalThreadStateException and the catch builds and starts a fresh thread.
                    background.start();
                } catch (Exception ex) {
                    background = createScanningThread();
                    background.start();
                }
            }
        }, 500);
    }

    public void onResume() {
        super.onResume();
        StatsAnalyzer analyzer = StatsAnalyzer.getInstance();
        analyzer.setListener(this);
        // Results come back through onAnalyzeFinish, which only sets a flag; the handler acts on
        // it at its next tick.
        analyzer.refreshStats();
    }

    public void onStop() {
        super.onStop();
        // Clearing mIsRunning ends the worker loop while the screen is hidden; the next onStart
        // restarts counting from 12.
        progress = 0;
        mIsRunning = false;

    }

    public void onInfoClick(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), InfoActivity.class);
        startActivity(intent);
        finish();
    }

    public void onBackPressed() {
        if (!mIsRunning) finish(); //disable back button
    }

    public void onLogoAntivirusClick(View view) {
        launchApp("com.norsavia.androiddefender", this);
    }

    public void onLogoUninstallerClick(View view) {
        launchApp("info.norsavia.catsuninstaller", this);
    }


    private Thread createScanningThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsRunning) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.e("ERROR", "Thread Interrupted");
                    }
                    mHandler.sendMessage(mHandler.obtainMessage());
                }
            }
        });
    }

    /**
     * Opens the package's launch activity. When the package has none, the launch intent is null,
     * and the resulting NullPointerException opens the store page instead.
     */
    public static void launchApp(String packageName, Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(packageName);
            context.startActivity(i);
        } catch (NullPointerException e) {
            openMarketLink(context, packageName);
        }
    }

    /**
     * Tries the market scheme first; if no app handles it, the web store URL is opened, where the
     * doubled percent signs make String.format emit the same encoded referrer as the market link.
     */
    public static void openMarketLink(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName + "&referrer=utm_source%3DBattery%2520Manager%26utm_medium%3Dapp%26utm_term%3DCross%2520Promotion")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(String.format("http://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3DBattery%%2520Manager%%26utm_medium%%3Dapp%%26utm_term%%3DCross%%2520Promotion", packageName))));
        }
    }

    @Override
    public void onAnalyzeFinish() {
        isAnalyzingFinished = true;
    }

}
