/*
 * Shows per-app battery usage in a list with a banner ad. onCreateView binds views, loads the ad,
 * attaches itself as listener of the shared StatsAnalyzer and toggles an empty-state stub.
 * onResume asks the analyzer to refresh and starts a task that lists running apps, with this
 * fragment as its listener. The list itself is built only in onMemUsageAnalyzed, from the
 * analyzer's current stats joined with the task list, so it stays empty until that task reports
 * back.
 */
package com.norsavia.batterymanager.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.adapter.BetteryUsageStatAdapter;
import com.norsavia.batterymanager.model.TaskAppsModel;
import com.norsavia.batterymanager.model.UsageStat;
import com.norsavia.batterymanager.service.GetRunningAppsTask;
import com.norsavia.batterymanager.service.OnTasksListener;
import com.norsavia.batterymanager.stat.StatAnalyzerListener;
import com.norsavia.batterymanager.stat.StatsAnalyzer;
import com.norsavia.batterymanager.util.AdRequestBuilder;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.List;

/**
 * The type Battery usage fragment.
 */
public class BatteryUsageFragment extends Fragment implements StatAnalyzerListener, OnTasksListener {

    /**
     * The Stats list view.
     */
    ListView statsListView;
    /**
     * The Stub view.
     */
    View stubView;
    /**
     * The Ad view.
     */
    AdView adView;

    private StatsAnalyzer analyzer;

    public HashMap<Integer, Integer> mAppFlags = null;
    private BetteryUsageStatAdapter mAdapter;

    private boolean firstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.battery_stat_fragment, container,
                false);
        statsListView = v.findViewById(R.id.stats_list);
        stubView = v.findViewById(R.id.stub_view);
        adView = v.findViewById(R.id.adView);
        // adView must be bound on the line above before the ad request is made.
        loadAdView();
        // The analyzer is set here, before onResume starts the task, so onMemUsageAnalyzed finds
        // it non-null and builds the list.
        analyzer = StatsAnalyzer.getInstance();
        analyzer.setListener(this);
        fillUI();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatsAnalyzer.getInstance().refreshStats();
        new GetRunningAppsTask((ActivityManager) getActivity().getSystemService(
                Context.ACTIVITY_SERVICE), getActivity().getPackageManager(),this)
                .execute();

    }

    /**
     * Only toggles the empty-state stub: it is visible while the analyzer has no stats list and
     * hidden once it has one. The list adapter is set in onMemUsageAnalyzed instead.
     */
    void fillUI() {
        analyzer = StatsAnalyzer.getInstance();
        List<UsageStat> stats = analyzer.getUsageStats();
        if (stats != null) {
            stubView.setVisibility(View.GONE);
        } else {
            stubView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnalyzeFinish() {
        // Refreshes only the stub visibility; the list is rebuilt when the running-apps task
        // reports.
        fillUI();
    }



    protected void loadAdView() {
        adView.loadAd(AdRequestBuilder.getInstance().buildRequest());
    }

    @Override
    public void onMemUsageAnalyzed(List<TaskAppsModel> taskAppList, List<String> realRunningAppList, List<String> allRunningAppList) {
        if(analyzer!=null){
            try{
                List<UsageStat> stats = analyzer.getUsageStats();
                if(stats==null){
                    return;
                }
                mAdapter = new BetteryUsageStatAdapter(getActivity(), 0, 0, stats, taskAppList);
                mAdapter.setTotlaPower(analyzer.getTotalPower());
                statsListView.setAdapter(mAdapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
