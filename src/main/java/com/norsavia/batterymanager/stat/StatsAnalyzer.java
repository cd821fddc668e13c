package com.norsavia.batterymanager.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsavia.batterymanager.BMApplication;
import com.norsavia.batterymanager.comparator.BatteryUsageComparator;
import com.norsavia.batterymanager.model.UsageStat;
import com.norsavia.batterymanager.util.BatteryStatUtil;
import com.norsavia.batterymanager.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Single shared instance, created on the first getInstance call without locking.
 */
public class StatsAnalyzer {

    private static StatsAnalyzer instance;

    private BatteryStatUtil mStatUtil;

    private Config mConf;

    private ArrayList<UsageStat> mRequestQueue = new ArrayList<UsageStat>();

    /**
     * Maps uid to ApplicationInfo flags; null until init runs. Apps sharing a uid keep the last
     * one listed.
     */
    public HashMap<Integer, Integer> mAppFlags = null;
    private List<UsageStat> usageStats;

    private StatAnalyzerListener listener;

    private StatsAnalyzer() {
        Context ctx = BMApplication.getInstance().getApplicationContext();
        this.mConf = Config.get(ctx);
        this.mStatUtil = new BatteryStatUtil(ctx, mRequestQueue, mHandler);
    }

    public static StatsAnalyzer getInstance() {
        if (instance == null) instance = new StatsAnalyzer();

        return instance;
    }

    /**
     * Failures are only printed; mAppFlags can stay null if the lookup throws.
     */
    public void init() {
        try {
            initAppFlagMap();
            mConf.getUsageType();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void initAppFlagMap() {
        List<ApplicationInfo> apps = BMApplication.getInstance().getPackageManager().getInstalledApplications(0);

        mAppFlags = new HashMap<Integer, Integer>();
        for (ApplicationInfo app : apps) {
            mAppFlags.put(app.uid, app.flags);
        }

    }

    /**
     * Each call starts a new thread; usageStats changes only when a run completes without an
     * exception, and then the listener hears of it through message code 1.
     */
    public void refreshStats() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    mStatUtil.reset();
                    refreshBatteryStats();
                    mHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void refreshBatteryStats() {
        mStatUtil.analyze(mConf.getSinceFilter());

        List<UsageStat> usageList = mStatUtil.getUsageList();
        //sort by sortvalue
        sort(usageList, new BatteryUsageComparator());

        //remove the last entries of the list while it exceeds the configured app count
        if (mConf.getAppCount() > 0) {
            // For example, app count 10 with 12 entries leaves 10.
            int lastIndex = usageList.size() - 1;
            while (lastIndex >= mConf.getAppCount())
                usageList.remove(lastIndex--);
        }

        //remove zero usages and entries whose share of the total power is too low
        for (Iterator<UsageStat> iterator = usageList.iterator(); iterator.hasNext(); ) {
            UsageStat usage = iterator.next();
            // The share is a percent of total power, e.g. sort value 0.5 of total 10000 gives
            // 0.005, below 0.01, so it is removed.
            if ((usage.getSortValue() <= 0 && usage.cpuFgTime == 0 && usage.cpuTime == 0)
                    || ((usage.getSortValue()) * 100 / mStatUtil.getTotalPower() < 0.01)) {
                iterator.remove();
            }
        }

        this.usageStats = usageList;
    }

    /**
     * A comparator failure shows a toast instead of being thrown. The sort runs on the refresh
     * thread, so the toast is shown on the handler's main thread.
     */
    private void sort(List<UsageStat> list, Comparator<UsageStat> c) {
        try {
            Collections.sort(list, c);
        } catch (Throwable e) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(BMApplication.getInstance(), "Sort error", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Null until the first refresh completes.
     */
    public List<UsageStat> getUsageStats() {
        return usageStats;
    }

    public long computeBatteryTimeRemaining() {
        return mStatUtil.computeBatteryTimeRemaining();
    }

    public void setListener(StatAnalyzerListener listener) {
        this.listener = listener;
    }

    public double getTotalPower() {
        return mStatUtil.getTotalPower();
    }

    /**
     * Given to BatteryStatUtil; message code 1 goes to the listener if one is set.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && listener != null) {
                listener.onAnalyzeFinish();
            }
            super.handleMessage(msg);
        }
    };
}
