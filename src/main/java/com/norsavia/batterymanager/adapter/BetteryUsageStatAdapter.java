/*
 * Builds one list row per UsageStat, showing its icon, its name, and its share of the total drain
 * as a percentage and a bar. setTotlaPower must supply the total before rows are drawn, because
 * each percentage divides by it. A row's stop button is enabled only for a non-system package
 * found among the running apps. Clicking it asks ActivityManager to end that package's processes
 * and then disables the button.
 */
package com.norsavia.batterymanager.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.model.TaskAppsModel;
import com.norsavia.batterymanager.model.UsageStat;

import java.util.List;

public class BetteryUsageStatAdapter extends ArrayAdapter<UsageStat> {
	private List<TaskAppsModel> runningApps;
	private double totlaPower;
	private List<UsageStat> stats;
    private Context context;

	public BetteryUsageStatAdapter(Context context, int resource, int textViewResourceId, List<UsageStat> listOfAppsDrainingBetery, List<TaskAppsModel> runningApps) {
		super(context, resource, textViewResourceId, listOfAppsDrainingBetery);
        this.context = context;
        this.runningApps = runningApps;
		this.stats = listOfAppsDrainingBetery;
	}

	/**
	 * The package to stop comes from the button's tag, which getView sets only on enabled buttons.
	 * Before Froyo restartPackage is called; on later versions killBackgroundProcesses is called.
	 */
	View.OnClickListener stopClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String appPackage = (String) v.getTag();
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				mActivityManager.restartPackage(appPackage);
			} else {
				mActivityManager.killBackgroundProcesses(appPackage);
			}
			v.setEnabled(false);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.stat_list_item, parent, false);
		ImageView appIcon = rowView.findViewById(R.id.application_icon);
		TextView appName = rowView.findViewById(R.id.application_name);
		TextView appPercent = rowView.findViewById(R.id.percent);
		ProgressBar progressBar = rowView.findViewById(R.id.app_progress);
		Button kill = rowView.findViewById(R.id.stopBtn);
		kill.setOnClickListener(stopClickListener);
		// Positions past the end of the stats list get an empty row.
		if(position >= stats.size()){
			return rowView;
		}
		UsageStat stat = stats.get(position);
		try {
			if (isSystem(stat.defaultPackageName)) {
				kill.setEnabled(false);
			} else if (isRunning(stat.defaultPackageName)) {
				kill.setEnabled(true);
				kill.setTag(stat.defaultPackageName);
			} else {
				kill.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			kill.setEnabled(false);
		}

		// Example: a sort value of 5 against a total of 20 gives "25.00 %" and a bar at 25; the
		// int cast truncates, so 24.9 draws as 24.
		double percentValue = stat.getSortValue() * 100 / totlaPower;
		appName.setText(stat.name);
		appPercent.setText(String.format("%.2f %%", percentValue));
		progressBar.setProgress((int) percentValue);

		if(stat.icon != null) {
			appIcon.setImageDrawable(stat.icon);
		}

		return rowView;
	}

	public void setTotlaPower(double totlaPower) {
		this.totlaPower = totlaPower;
	}

	private boolean isSystem(String packageName) throws PackageManager.NameNotFoundException {
		final PackageManager pm = context.getPackageManager();
		// Process names such as "com.example:remote" are cut to the package name before the
		// lookup; a colon at index 0 is left in place.
		int idx = packageName.indexOf(":");
		String appPackage = packageName;
		if(idx > 0){
			appPackage = packageName.substring(0, idx);
		}
		final ApplicationInfo packages = pm.getApplicationInfo(appPackage, 0);
		System.out.println(">>>>>>packages is<<<<<<<<" + packages.publicSourceDir);

		// This app's own package counts as system, so it can never offer to stop itself.
		if ((packages.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || appPackage.contains("com.norsavia.batterymanager")) {
			System.out.println(">>>>>>packages is system package"+ packageName);
			return true;
		}

		return false;
	}
	
	private boolean isRunning(String pack){
		int idx = pack.indexOf(":");
		if(idx > 0){
			pack = pack.substring(0, idx);
		}
		// Linear scan that compares the package of each running task's base activity.
		for(int i=0 ; i<runningApps.size() ; i++){
			if(runningApps.get(i).getApp().baseActivity.getPackageName().equals(pack)){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int getCount() {
		return stats.size();
	}

}
