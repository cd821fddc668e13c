/*
 * Estimates how much battery each app and each hardware component has drained over a statistics
 * period. It multiplies times from the system battery statistics by the average currents in the
 * device power profile. analyze loads a BatteryStatsImpl snapshot once through the battery-info
 * binder service and clears all totals. processAppUsage then builds one UsageStat per UID with
 * nonzero power, and processMiscUsage adds phone, screen, Wi-Fi, Bluetooth, idle and cell entries.
 * Wi-Fi and Bluetooth system UIDs are set aside in the app pass and folded into their hardware
 * entries later, so the app pass must run first.
 */
package com.norsavia.batterymanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.PowerProfile;
import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.model.DrainType;
import com.norsavia.batterymanager.model.UsageStat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

/**
 * BatteryStatUtil computes the battery usage of apps and hardware components<br>
 * from the system battery statistics and the device power profile.
 */
public class BatteryStatUtil {
    private static final String TAG = "_";
    private static final boolean DEBUG = false;
    private Context context;

    /**
     * Entries handed to callers: app UIDs first, then the hardware entries appended by addEntry.
     * The list is cleared at the start of each analyze.
     */
    private final List<UsageStat> mUsageList = new ArrayList<UsageStat>();
    /**
     * Usage of the Wi-Fi and Bluetooth system UIDs, kept out of mUsageList; their counters are
     * summed into the Wi-Fi and Bluetooth entries by aggregateSippers.
     */
    private final List<UsageStat> mWifiSippers = new ArrayList<UsageStat>();
    private final List<UsageStat> mBluetoothSippers = new ArrayList<UsageStat>();

    /**
     * Largest single entry power. analyze resets it to 0, so the initial 1 only shows before the
     * first analyze.
     */
    private double mMaxPower = 1;
    private double mTotalPower;
    private double mWifiPower;
    private double mBluetoothPower;
    /**
     * Sum of per-app Wi-Fi running time in ms, subtracted from the global running time in
     * addWiFiUsage so app time is not charged twice.
     */
    private long mAppWifiRunning;

    private final StringBuilder mFormatBuilder = new StringBuilder(8);
    private final Formatter mFormatter = new Formatter(mFormatBuilder);

    private long mStatsPeriod;
    private long mMaxNetworkUsage;
    private long mTotalNetworkUsage;

    private PowerProfile mPowerProfile;
    private BatteryStatsImpl mStats;
    private IBatteryStats mBatteryInfo;

    final Handler mHandler;
    private final ArrayList<UsageStat> mRequestQueue;

    /**
     * Creates a new instance.
     *
     * @param context
     *            Context to be used to get power profile percentages
     */
    public BatteryStatUtil(Context context, ArrayList<UsageStat> pRequestQueue, Handler pHandler) {
        this.context = context;
        mPowerProfile = new PowerProfile(context);

        // Either way, every UsageStat built here shares one request queue and one handler.
        if (pRequestQueue == null) {
            mRequestQueue = new ArrayList<UsageStat>();
        } else {
            mRequestQueue = pRequestQueue;
        }

        if (pHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so passing null
            // requires constructing this on a thread that has one.
            mHandler = new Handler();
        } else {
            mHandler = pHandler;
        }
    }

    /**
     * pStatsMode selects which BatteryStats period is reported and is passed through to every
     * statistics query.
     */
    public void analyze(int pStatsMode) {
        try {
            // The snapshot is loaded only once. Later calls reuse it, even with a different
            // pStatsMode, until reset clears mStats.
            if (mStats == null) {
                if (DEBUG)
                    Log.d(TAG, "mStats == null");
                if (DEBUG)
                    Log.d(TAG, "Loading stats.");
                load(pStatsMode);
            }

            // The process methods only add to these totals and lists, so they must be cleared
            // before each pass.
            mMaxPower = 0;
            mTotalPower = 0;
            mWifiPower = 0;
            mBluetoothPower = 0;
            mAppWifiRunning = 0;
            mMaxNetworkUsage = Long.MIN_VALUE;
            mTotalNetworkUsage = 0;

            mUsageList.clear();
            mWifiSippers.clear();
            mBluetoothSippers.clear();
            processAppUsage(pStatsMode);
            processMiscUsage(pStatsMode);
        } catch (NoSuchMethodError nm) {
            // NoSuchMethodError is an Error, so the Exception clause would not catch it. Both
            // paths only log and leave whatever was accumulated so far.
            nm.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load(int pStatsMode) {
        Parcel data = null;
        try {
            // Reaches the hidden ServiceManager through reflection to get the batteryinfo binder.
            // It then fetches the statistics as a marshalled byte array and rebuilds them as a
            // BatteryStatsImpl.
            Class<?> sm = ClassLoader.getSystemClassLoader().loadClass("android.os.ServiceManager");
            Method m = sm.getMethod("getService", String.class);
            IBinder binder = (IBinder) m.invoke(null, new Object[] { "batteryinfo" });
            mBatteryInfo = IBatteryStats.Stub.asInterface(binder);
            byte[] data_ary = mBatteryInfo.getStatistics();
            data = Parcel.obtain();
            // The parcel must be rewound to position 0 after unmarshall so createFromParcel reads
            // from the start of the bytes.
            data.unmarshall(data_ary, 0, data_ary.length);
            data.setDataPosition(0);
            mStats = BatteryStatsImpl.CREATOR.createFromParcel(data);
            mStats.distributeWorkLocked(pStatsMode);
        } catch (Throwable e) {
            // Any failure here, including reflection or security errors, is only logged and leaves
            // mStats null. The first statistics call in analyze then throws a
            // NullPointerException, which analyze catches.
            e.printStackTrace();
            Log.d("Stat Util", " error");
        } finally {
            // The parcel came from Parcel.obtain, so it goes back to the pool on every path.
            if (data != null) {
                data.recycle();
            }
        }
    }

    /**
     * Only drops the snapshot; the lists and totals keep their last values until the next analyze.
     */
    public void reset() {
        mStats = null;
    }

    /**
     * Returns the live list, which the next analyze clears and refills.
     */
    public final List<UsageStat> getUsageList() {
        return mUsageList;
    }

    public final double getMaxPower() {
        return mMaxPower;
    }

    public final double getTotalPower() {
        return mTotalPower;
    }

    private void processAppUsage(int which) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Holds the CPU current for each speed step, indexed the same way as the per-process
        // time-at-step counters.
        final int speedSteps = mPowerProfile.getNumSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = mPowerProfile.getAveragePower("cpu.active", p);
        }
        // Computed once per analyze and applied to every UID's TCP byte counts.
        final double averageCostPerByte = getAverageDataCost(which);
        // elapsedRealtime is in ms, so times 1000 gives the microsecond clock the stats API takes.
        // timeSinceReset is therefore in microseconds and is divided by 1000 wherever ms are
        // needed.
        final long uSecNow = SystemClock.elapsedRealtime() * 1000;
        final long timeSinceReset = mStats.computeBatteryRealtime(uSecNow, which);
        mStatsPeriod = timeSinceReset;
        final SparseArray<? extends BatteryStats.Uid> uidStats = mStats.getUidStats();
        final int NU = uidStats.size();

        for (int iu = 0; iu < NU; iu++) {
            final BatteryStats.Uid u = uidStats.valueAt(iu);
            // Process CPU time
            final Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
            long totalCpuTime = 0;
            double totalCpuPower = 0;
            long cpuFgTime = 0;
            // packageName ends as the last process key iterated and becomes the stat's default
            // package name. maxApp instead tracks the highest-power process.
            String packageName = "";
            String maxApp = null;
            if (processStats.size() > 0) {
                double maxProcessPower = 0;
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent : processStats.entrySet()) {
                    packageName = ent.getKey();
                    final BatteryStats.Uid.Proc ps = ent.getValue();
                    final long userTime = ps.getUserTime(which);
                    final long systemTime = ps.getSystemTime(which);
                    final long foregroundTime = ps.getForegroundTime(which);
                    cpuFgTime += foregroundTime * 10; // convert to millis
                    final long tmpTime = (userTime + systemTime) * 10; // convert to millis
                    int totalTimeAtSpeeds = 0;
                    // Get the total first
                    for (int step = 0; step < speedSteps; step++) {
                        cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(step, which);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // Guards the ratio division: a process with no step times gets ratio 0 at
                    // every step, and so zero CPU power, instead of dividing by zero.
                    if (totalTimeAtSpeeds == 0)
                        totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        // Weights each step's current by its share of step time. For example, step
                        // times 30 and 10 with currents 100 and 200 give 0.75*100 + 0.25*200 =
                        // 125, times the CPU ms.
                        final double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        processPower += ratio * tmpTime * powerCpuNormal[step];
                    }
                    totalCpuTime += tmpTime;
                    totalCpuPower += processPower;
                    // Remember the process with the highest power, preferring names not starting with "*"
                    if (maxApp == null || maxApp.startsWith("*")) {
                        // A held name starting with "*" is replaced by the next process whatever
                        // its power, so a non-"*" name wins whenever one exists.
                        maxApp = packageName;
                        maxProcessPower = processPower;
                    } else if (maxProcessPower < processPower && !packageName.startsWith("*")) {
                        // Reached only when this non-"*" process has strictly greater power than
                        // the held one; ties keep the earlier process.
                        maxApp = packageName;
                        maxProcessPower = processPower;
                    }
                    if (DEBUG)
                        Log.d(TAG, "__ userTime="+userTime+" systemTime="+systemTime);
                    if (DEBUG)
                        Log.d(TAG, "__ SIZE, key="+packageName+" maxCPUTime="+tmpTime);
                }
            }

            // Reported CPU time is the larger of summed foreground time and summed user plus
            // system time.
            final long cpuTime = cpuFgTime > totalCpuTime ? cpuFgTime : totalCpuTime;
            // CPU power so far is current times ms; dividing by 1000 gives current times seconds,
            // the unit every later term in this loop also uses.
            double power = totalCpuPower / 1000;

            long wakelockTime = 0;
            long gpsTime = 0;
            long remainingWakelockTimeUs = 0;

            // Process wake lock usage
            final Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u.getWakelockStats();
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry : wakelockStats.entrySet()) {
                final BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();

                // Only timer 0 of each wake lock is summed. Its total is in microseconds, like
                // timeSinceReset, hence the conversion below.
                BatteryStats.Timer timer = wakelock.getWakeTime(0);
                if (timer != null) {
                    remainingWakelockTimeUs += timer.getTotalTimeLocked(timeSinceReset, which);
                }
            }
            wakelockTime = remainingWakelockTimeUs / 1000; // convert to millis

            // Add cost of holding a wake lock
            power += (wakelockTime * mPowerProfile.getAveragePower("cpu.awake")) / 1000;

            // Add cost of data traffic
            long tcpBytesReceived = u.getTcpBytesReceived(which);
            // Traffic cost below is bytes times the blended per-byte cost from getAverageDataCost,
            // so that term needs no division by 1000.
            long tcpBytesSent = u.getTcpBytesSent(which);

            final long wifiRunningTime = u.getWifiRunningTime(timeSinceReset, which) / 1000; // in ms
            mAppWifiRunning += wifiRunningTime;
            power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
            power += (wifiRunningTime * mPowerProfile.getAveragePower("wifi.on")) / 1000;

            final Map<Integer, ? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
            for (Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor> sensorEntry : sensorStats.entrySet()) {
                BatteryStats.Uid.Sensor sensor = sensorEntry.getValue();
                int sensorHandle = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                // The multiplier is the profile's GPS current for the GPS handle, and the sensor's
                // reported power otherwise. It stays 0 when getDefaultSensor finds nothing, so
                // such sensors add no power.
                long sensorTime = timer.getTotalTimeLocked(timeSinceReset, which) / 1000;
                double multiplier = 0;
                switch (sensorHandle) {
                    // GPS sensor handle
                    case -10000:
                        multiplier = mPowerProfile.getAveragePower("gps.on");
                        // Assigned rather than added, so the stat keeps the GPS time of the last
                        // GPS sensor entry seen.
                        gpsTime = sensorTime;
                        break;
                    default:
                        final Sensor sensorData = sensorManager.getDefaultSensor(sensorHandle);
                        if (sensorData != null) {
                            multiplier = sensorData.getPower();
                            if (DEBUG)
                                Log.d(TAG, "Sensor name="+sensorData.getName() + " pow=" + multiplier);
                        }
                }
                power += (multiplier * sensorTime) / 1000;
                if (DEBUG)
                    Log.d(TAG, "Packages of Uid:"+u+" Sensor time ms=" + sensorTime + " multiplier=" + multiplier);
            }

            if (DEBUG)
                Log.d(TAG, "Full package power=" + power);
            // A UID with zero power gets no UsageStat, but it still reaches the totals below,
            // where it adds nothing.
            if (power != 0) {

                // maxApp is null for a UID with no process stats. The power is wrapped in a
                // one-element array.
                final UsageStat stat = new UsageStat(context, mRequestQueue, mHandler, maxApp, DrainType.APP, 0, u, new double[] { power });

                stat.defaultPackageName = packageName;
                stat.cpuTime = cpuTime;
                stat.gpsTime = gpsTime;
                stat.wifiRunningTime = wifiRunningTime;
                stat.cpuFgTime = cpuFgTime;
                stat.wakeLockTime = wakelockTime;
                stat.tcpBytesReceived = tcpBytesReceived;
                stat.tcpBytesSent = tcpBytesSent;

                // The Wi-Fi and Bluetooth system UIDs are held aside so their usage appears under
                // the hardware entries rather than as apps.
                if (u.getUid() == Process.WIFI_UID) {
                    mWifiSippers.add(stat);
                } else if (u.getUid() == Process.BLUETOOTH_UID) {
                    mBluetoothSippers.add(stat);
                } else {
                    mUsageList.add(stat);
                }
            }

            // Their power likewise goes only to mWifiPower or mBluetoothPower, outside mMaxPower
            // and mTotalPower here. addWiFiUsage and addBluetoothUsage add it back through
            // addEntry.
            if (u.getUid() == Process.WIFI_UID) {
                mWifiPower += power;
            } else if (u.getUid() == Process.BLUETOOTH_UID) {
                mBluetoothPower += power;
            } else {
                if (power > mMaxPower)
                    mMaxPower = power;
                if (DEBUG)
                    Log.d(TAG, "Max power=" + mMaxPower);
                mTotalPower += power;
            }
        }
    }

    private void processMiscUsage(int which) {
        // Recomputes the reset interval with a fresh clock reading, so it can be slightly later
        // than the one used for apps.
        final long uSecNow = SystemClock.elapsedRealtime() * 1000;
        final long timeSinceReset = mStats.computeBatteryRealtime(uSecNow, which);

        if (DEBUG)
            Log.d(TAG, "processMiscUsage ");
        // addWiFiUsage and addBluetoothUsage depend on totals and sipper lists filled by
        // processAppUsage, which analyze runs first.
        addPhoneUsage(timeSinceReset, which);
        addScreenUsage(timeSinceReset, which);
        addWiFiUsage(timeSinceReset, which);
        addBluetoothUsage(timeSinceReset, which);
        addIdleUsage(timeSinceReset, which);
        // Don't compute radio usage if it's a wifi-only device
        if (!Util.isWifiOnly(context)) {
            addRadioUsage(timeSinceReset, which);
        }
        if (DEBUG)
            Log.d(TAG, "Misc power="+mTotalPower);
    }

    /**
     * Sums the sippers' time and byte counters into the hardware entry. Power is not summed here,
     * because the caller already passed it to addEntry.
     */
    private void aggregateSippers(UsageStat bucket, List<UsageStat> from, String tag) {
        for (int i = 0; i < from.size(); i++) {
            final UsageStat sipper = from.get(i);
            bucket.cpuTime += sipper.cpuTime;
            bucket.gpsTime += sipper.gpsTime;
            bucket.wifiRunningTime += sipper.wifiRunningTime;
            bucket.cpuFgTime += sipper.cpuFgTime;
            bucket.wakeLockTime += sipper.wakeLockTime;
            bucket.wakeLockFullTime += sipper.wakeLockFullTime;
            bucket.wakeLockWindowTime += sipper.wakeLockWindowTime;
            bucket.tcpBytesReceived += sipper.tcpBytesReceived;
            bucket.tcpBytesSent += sipper.tcpBytesSent;
        }
    }

    /**
     * Every hardware entry passes through here, so each one updates mMaxPower and mTotalPower and
     * is appended after the app entries. No UID is attached.
     */
    private UsageStat addEntry(String label, DrainType drainType, long time, int iconId, double power) {
        if (power > mMaxPower)
            mMaxPower = power;
        mTotalPower += power;
        final UsageStat stat = new UsageStat(context, mRequestQueue, mHandler, label, drainType, iconId, null, new double[] { power });
        stat.usageTime = time;
        stat.iconId = iconId;
        mUsageList.add(stat);
        return stat;
    }

    private void addBluetoothUsage(long timeSinceReset, int pStatsType) {
        long btOnTime = mStats.getBluetoothOnTime(timeSinceReset, pStatsType) / 1000;
        // Adds an on-time cost and a per-ping cost. For example, 600000 ms on at 0.5 gives 300,
        // and 100 pings at 10 add 1.
        final double bluetoothPower = btOnTime * mPowerProfile.getAveragePower("bluetooth.on") / 1000
                + mStats.getBluetoothPingCount() * mPowerProfile.getAveragePower("bluetooth.at") / 1000;
        final UsageStat stat = addEntry(context.getString(R.string.bluetooth), DrainType.BLUETOOTH, btOnTime, R.drawable.ic_bluetooth, bluetoothPower
                + mBluetoothPower);
        aggregateSippers(stat, mBluetoothSippers, "Bluetooth");
    }

    private void addIdleUsage(long timeSinceReset, int pStatsType) {
        // Idle time is the reset interval minus screen-on time, both in microseconds, then divided
        // by 1000 to get ms.
        final long idleTimeMillis = (timeSinceReset - mStats.getScreenOnTime(timeSinceReset, pStatsType)) / 1000;
        final double idlePower = (idleTimeMillis * mPowerProfile.getAveragePower("cpu.idle")) / 1000;
        addEntry(context.getString(R.string.idle), DrainType.IDLE, idleTimeMillis, R.drawable.ic_phone_idle, idlePower);
        if (DEBUG)
            Log.d(TAG, "Idle power="+idlePower);
    }

    private void addPhoneUsage(long timeSinceReset, int pStatsType) {
        final long phoneOnTimeMillis = mStats.getPhoneOnTime(timeSinceReset, pStatsType) / 1000;
        // Charges the phone-on time at the profile's radio.active current, scaled from current
        // times ms to current times seconds.
        final double phoneOnPower = mPowerProfile.getAveragePower("radio.active") * phoneOnTimeMillis / 1000;
        addEntry(context.getString(R.string.phone), DrainType.PHONE, phoneOnTimeMillis, R.drawable.ic_voice_calls, phoneOnPower);
        if (DEBUG)
            Log.d(TAG, "Phone power="+phoneOnPower);
    }

    private void addRadioUsage(long rawRealtimeUs, int pStatsType) {
        // Number of signal strength bins
        final int BINS = 5;

        double power = 0;
        long signalTimeMillis = 0;
        for (int i = 0; i < BINS; i++) {
            long strengthTimeMillis = mStats.getPhoneSignalStrengthTime(i, rawRealtimeUs, pStatsType) / 1000;
            // Bin i is charged at the profile's radio.on value for level i. signalTimeMillis sums
            // all five bins and becomes the cell entry's time.
            power += strengthTimeMillis / 1000 * mPowerProfile.getAveragePower("radio.on", i);
            signalTimeMillis += strengthTimeMillis;
        }

        long scanningTimeMillis = mStats.getPhoneSignalScanningTime(rawRealtimeUs, pStatsType) / 1000;
        power += (scanningTimeMillis / 1000) * (mPowerProfile.getAveragePower("radio.scanning"));

        final UsageStat stat = addEntry(context.getString(R.string.cell), DrainType.CELL, signalTimeMillis, R.drawable.ic_cell_standby, power);
        if (signalTimeMillis != 0) {
            // Gives bin 0's share of all binned time as a percentage, e.g. 30000 of 600000 ms
            // gives 5.0. It is skipped when nothing was binned, so there is no division by zero.
            stat.noCoveragePercent = mStats.getPhoneSignalStrengthTime(0, rawRealtimeUs, pStatsType) / 1000 * 100.0 / signalTimeMillis;
        }
    }

    private void addScreenUsage(long rawRealtimeUs, int pStatsType) {
        // Number of screen brightness bins
        final int BINS = 5;

        double power = 0;
        final long screenOnTimeMillis = mStats.getScreenOnTime(rawRealtimeUs, pStatsType) / 1000;
        // The base screen.on current applies to all on time, and each brightness bin then adds a
        // share of screen.full.
        power += screenOnTimeMillis * mPowerProfile.getAveragePower("screen.on");
        final double screenFullPower = mPowerProfile.getAveragePower("screen.full");
        for (int i = 0; i < BINS; i++) {
            // Each bin is priced at its midpoint: with five bins, bin 0 gets 0.1 and bin 4 gets
            // 0.9 of screen.full.
            final double screenBinPower = screenFullPower * (i + 0.5f) / BINS;
            final long brightnessTime = mStats.getScreenBrightnessTime(i, rawRealtimeUs, pStatsType) / 1000;
            power += screenBinPower * brightnessTime;
        }
        power /= 1000; // To seconds
        addEntry(context.getString(R.string.screen), DrainType.SCREEN, screenOnTimeMillis, R.drawable.ic_screen, power);
        if (DEBUG)
            Log.d(TAG, "Screen power="+power);
    }

    private void addWiFiUsage(long rawRealtimeUs, int pStatsType) {
        final long onTimeMs = mStats.getWifiOnTime(rawRealtimeUs, pStatsType) / 1000;
        try {
        // What remains for the Wi-Fi entry is the global running time less the time already
        // charged to apps. For example, 100000 ms global with 70000 ms across apps leaves 30000
        // ms; a negative result is clamped to 0.
        final long runningTimeMs = mStats.getGlobalWifiRunningTime(rawRealtimeUs, pStatsType) / 1000;
        long appRunningTime = runningTimeMs-mAppWifiRunning;
        if (appRunningTime < 0) appRunningTime = 0;
        if (DEBUG)
            Log.d(TAG, "WiFi running : "+runningTimeMs+" apps: "+mAppWifiRunning+" global: "+runningTimeMs);
        double wifiPower = (onTimeMs * 0 * mPowerProfile.getAveragePower("wifi.on")
                + appRunningTime * mPowerProfile.getAveragePower("wifi.on")) / 1000;
        // The entry's power also includes mWifiPower from the Wi-Fi system UID, whose counters are
        // merged in next.
        final UsageStat stat = addEntry(context.getString(R.string.wifi), DrainType.WIFI, appRunningTime, R.drawable.ic_wifi,
                wifiPower + mWifiPower);
        if (DEBUG)
            Log.d(TAG, "WiFi power="+wifiPower+" awake power: "+mWifiPower+" run="+runningTimeMs);
        aggregateSippers(stat, mWifiSippers, "WIFI");
        } catch (Throwable e) {
            // Any error here, including a missing hidden method, skips the Wi-Fi entry without
            // stopping the misc entries that follow.
            e.printStackTrace();
        }
    }

    /**
     * Return the estimated power cost per byte of data traffic, averaged over mobile and Wi-Fi data.
     */
    private double getAverageDataCost(int pStatsType) {
        try {
            // Fallback mobile bit rate and fixed Wi-Fi bit rate, both in bits per second.
            final long MOBILE_BPS = 200000;
            final long WIFI_BPS = 1000000;
            final double WIFI_POWER = mPowerProfile.getAveragePower("wifi.active") / 3600;
            final double MOBILE_POWER = mPowerProfile.getAveragePower("radio.active") / 3600;
            final long mobileData = mStats.getMobileTcpBytesReceived(pStatsType) + mStats.getMobileTcpBytesSent(pStatsType);
            // Wi-Fi bytes are taken as total TCP bytes minus mobile bytes.
            final long wifiData = (mStats.getTotalTcpBytesReceived(pStatsType) + mStats.getTotalTcpBytesSent(pStatsType)) - mobileData;
            final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
            // Uses the observed mobile bit rate when radio uptime and mobile bytes are known, or
            // else 200000 bps. For example, 1000000 bytes over 40000 ms gives 200000 bps.
            final long mobileBps = radioDataUptimeMs != 0 && mobileData != 0 ? mobileData * 8 * 1000 / radioDataUptimeMs : MOBILE_BPS;

            // bps / 8 is bytes per second, so dividing power by it gives cost per byte; e.g.
            // 1000000 bps is 125000 bytes per second.
            double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
            double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);
            final long totalBytes = wifiData + mobileData;
            // No traffic means no per-byte cost, and returning here also avoids dividing by zero.
            if (totalBytes == 0) {
                return 0;
            }
            // Blends the two costs weighted by byte counts; e.g. 1 MB mobile and 3 MB Wi-Fi weight
            // the mobile cost 0.25 and the Wi-Fi cost 0.75.
            return (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData) / totalBytes;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Returns 0 when no snapshot is loaded. Otherwise a non-negative estimate is converted from
     * microseconds to ms, and a negative value is returned unchanged.
     */
    public long computeBatteryTimeRemaining() {
        if (mStats == null) {
            Log.d("computeBatteryTimeRemaining", "mStats == null");
            return 0;
        }
        synchronized (mStats) {
            long time = mStats.computeBatteryTimeRemaining(SystemClock.elapsedRealtime() * 1000);
            if (time >= 0)
                return time / 1000;
            return time;
        }
    }
}
