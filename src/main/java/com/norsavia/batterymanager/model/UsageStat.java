/*
 * Holds one entry's power-usage figures, display name and icon, along with per-uid counters used
 * for a short summary string. Both constructors copy the context, shared request queue and
 * handler, then take the first element of the values array as the sort value. The name and icon
 * are resolved from the package manager by uid. When both a label and an icon are found, the
 * object is appended to the shared queue under its lock; otherwise it gets the OS name and icon.
 * Equality and hashing depend only on the sort value, and the summary is built once and cached.
 */
package com.norsavia.batterymanager.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class UsageStat {
	/**
	 * Context, queue, handler and uid must be set before the uid lookup, which reads mContext and
	 * may add this object to the queue.
	 */
	public UsageStat(Context context, ArrayList<UsageStat> requestQueue, Handler handler, DrainType drainType, int uid, double[] valArr){
		this.mContext = context;
		mRequestQueue = requestQueue;
		this.mHandler = handler;
		values = valArr;
		this.drainType = drainType;
		if (valArr != null) {
			// The first element becomes value, which getSortValue, equals and hashCode all read; a
			// null array leaves value at 0.
			value = valArr[0];
		}
		this.uid = uid;
		getQuickNameIconForUid(uid);
	}
	
	public UsageStat(Context context, ArrayList<UsageStat> requestQueue, Handler handler,
					 String namePackage, DrainType type, int iconId, BatteryStats.Uid u, double[] valArr) {
		this.mContext = context;
		mRequestQueue =  requestQueue;
		mHandler = handler;
		values = valArr;
		this.name = namePackage;

		drainType = type;
		// A zero or negative id leaves icon null unless the uid lookup below fills it.
		if (iconId > 0) {
			this.icon = ResourcesCompat.getDrawable(mContext.getResources(), iconId, null);
		}
		if (valArr != null) {
			value = valArr[0];
		}
		uidObj = u;
		if (uidObj != null) {
			this.uid = uidObj.getUid();
		}
		// The lookup replaces a passed name whenever the id is 0, while a passed name with a
		// negative id skips the lookup and keeps icon null.
		if ((this.name == null || iconId == 0) && u != null) {
			getQuickNameIconForUid(u);
		}
	}
	
	static class UidToDetail {
		String name;
		String packageName;
		Drawable icon;
	}
	
	public double[] values;
	public double value;
	public String name;
	public int iconId;
	public Drawable icon;
	public double[] getValues() {
		return values;
	}
	String summaryCache = null;
	public DrainType drainType;
	public int uid;
	
	public void getNameIcon() {
	}
	
	public double getSortValue() {
		return value;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	/**
	 * Two stats are equal whenever their sort values match, whatever their names or uids; an
	 * object of another type falls back to identity comparison.
	 */
	public boolean equals(Object o) {
		boolean toRet = super.equals(o);
		if (o instanceof UsageStat) {
			toRet =  ((UsageStat)o).getSortValue() == this.getSortValue();
		}
		return toRet;
	}

	/**
	 * Hashes the same value that equals compares, so stats that are equal share a hash.
	 */
	public int hashCode() {
		return Double.valueOf(getSortValue()).hashCode();
	}
	
	/**
	 * Returns BatterySipperParcel that can be used as an argument in an intent
	 * @param totalPower The total amount of power consumed
	 * @param maxPower The maximum amount of power consumed for an item
	 * @return ready-to-use BatterySipperParcel
	 */
	public BatterySipperParcel getBatterySipperParcel(double totalPower, double maxPower) {
		BatterySipperParcel toRet = new BatterySipperParcel(this);		
		toRet.mTotalPower = totalPower;
		toRet.mMaxPower = maxPower;
		return toRet;
	}

	public HashMap<String, UidToDetail> mUidCache = new HashMap<>();
	Context mContext;
	ArrayList<UsageStat> mRequestQueue;
	Handler mHandler;
	public BatteryStats.Uid uidObj;
	public double percent;
	public double noCoveragePercent;
	public long cpuTime;
	public long gpsTime;
	public long wifiRunningTime;
	public long cpuFgTime;
	public long wakeLockTime;
	public int starts;

	public long usageTime;
	public long sensorTime;
	public long wakeLockWindowTime;
	public long wakeLockFullTime;
	public long tcpBytesReceived;
	public long tcpBytesSent;
	public String defaultPackageName;

	/**
	 * Built on the first call only, so counters changed afterwards do not show in later results.
	 */
	public String getSummaryStr() {
		if (summaryCache == null) {
			summaryCache = buildSummaryStr();
		}
		return summaryCache;
	}

	/**
	 * Appends only the groups whose counts are nonzero, each followed by a space; for example,
	 * starts = 3 with no CPU or data time gives "S(3) ", and all zeros give an empty string.
	 */
	private String buildSummaryStr() {
		StringBuffer summary = new StringBuffer();
		if (cpuTime > 0 || cpuFgTime > 0) {
			// Total CPU time first, then foreground CPU time.
			summary.append("C(").append(Util.formatElapsedTime(mContext,
					cpuTime)).append("/").append(Util.formatElapsedTime(mContext, cpuFgTime)).
					append(") ");
			
		}
		if (starts > 0) {
			summary.append("S(").append(starts).append(") ");
		}
		if (tcpBytesSent > 0 || tcpBytesReceived > 0) {
			// Bytes sent first, then bytes received.
			summary.append("D(").append(Util.formatBytes(mContext,
					tcpBytesSent)).append("/").append(Util.formatBytes(mContext,
							tcpBytesReceived)).append(") ");
		}

		return summary.toString();
	}	

	void getQuickNameIconForUid(int uid) {
		PackageManager pm = mContext.getPackageManager();
		// Several packages can share one uid, and only the first one returned supplies the label
		// and icon.
		String[] packages = pm.getPackagesForUid(uid);
		if (packages != null && packages.length > 0) {
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(packages[0], 0);
				name = (String)appInfo.loadLabel(pm);
				icon = appInfo.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		// A missing package is swallowed, leaving name and icon as they were, so the fallback
		// below can still apply.
		if (!TextUtils.isEmpty(name) && icon != null) {
			// Only entries with both a label and an icon are queued; the add locks on the list
			// itself so other code synchronizing on it sees a consistent list.
			synchronized (mRequestQueue) {
				mRequestQueue.add(this);
			}
		} else {
			// No label or icon found: fall back to the system name and icon
			if (uid == 0) {
				// Uid 0 gets the OS string, and a name equal to "mediaserver" gets its own string;
				// any other name is kept, and every case here takes the OS icon.
				name = mContext.getResources().getString(R.string.android_os);
			} else if ("mediaserver".equals(name)) {
				name = mContext.getResources().getString(R.string.mediaserver);
			}
			iconId = R.drawable.ic_android_os;
			icon = mContext.getResources().getDrawable(iconId);
		}
	}

	void getQuickNameIconForUid(BatteryStats.Uid uidObj) {
		getQuickNameIconForUid(uidObj.getUid());
	}


}
