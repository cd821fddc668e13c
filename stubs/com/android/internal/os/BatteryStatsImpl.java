// Stand-in for the device's hidden battery statistics snapshot: the members that BatteryStatUtil
// calls. The platform that these tests run on has no such class, so this one is loaded; it holds
// no statistics, and reading a snapshot from a parcel is not supported.
package com.android.internal.os;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public abstract class BatteryStatsImpl {

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
        @Override
        public BatteryStatsImpl createFromParcel(Parcel in) {
            throw new UnsupportedOperationException("no battery statistics snapshot on this platform");
        }

        @Override
        public BatteryStatsImpl[] newArray(int size) {
            return new BatteryStatsImpl[size];
        }
    };

    public abstract void distributeWorkLocked(int which);

    public abstract long computeBatteryRealtime(long curTime, int which);

    public abstract long computeBatteryTimeRemaining(long curTime);

    public abstract SparseArray<? extends BatteryStats.Uid> getUidStats();

    public abstract long getScreenOnTime(long elapsedRealtimeUs, int which);

    public abstract long getScreenBrightnessTime(int brightnessBin, long elapsedRealtimeUs, int which);

    public abstract long getPhoneOnTime(long elapsedRealtimeUs, int which);

    public abstract long getPhoneSignalStrengthTime(int strengthBin, long elapsedRealtimeUs, int which);

    public abstract long getPhoneSignalScanningTime(long elapsedRealtimeUs, int which);

    public abstract long getWifiOnTime(long elapsedRealtimeUs, int which);

    public abstract long getGlobalWifiRunningTime(long elapsedRealtimeUs, int which);

    public abstract long getBluetoothOnTime(long elapsedRealtimeUs, int which);

    public abstract int getBluetoothPingCount();

    public abstract long getMobileTcpBytesReceived(int which);

    public abstract long getMobileTcpBytesSent(int which);

    public abstract long getTotalTcpBytesReceived(int which);

    public abstract long getTotalTcpBytesSent(int which);

    public abstract long getRadioDataUptime();
}
