/*
 * Carries one usage stat across a Parcel. One constructor copies fields from a UsageStat and
 * writeToParcel flattens them. The private Parcel constructor, reached through CREATOR, reads them
 * back. Its read order must match the write order field by field, or every later value is read
 * from the wrong slot. Two helpers turn the power value into a percentage of total or maximum
 * power.
 */
package com.norsavia.batterymanager.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Parcelable form of a {@link UsageStat}.
 */
public class BatterySipperParcel implements Parcelable {

    public String name;
    /**
     * Mirrors writeToParcel exactly, so adding or reordering a field needs the same change in both
     * places.
     */
    private BatterySipperParcel(Parcel in) {
        name = in.readString();
        starts = in.readInt();
        iconId = in.readInt();
        uid = in.readInt();
        value = in.readDouble();
        // The int written before the array sizes the new array, and readDoubleArray then fills it.
        values = new double[in.readInt()];
        in.readDoubleArray(values);
        usageTime = in.readLong();
        cpuTime = in.readLong();
        gpsTime = in.readLong();
        wifiRunningTime = in.readLong();
        cpuFgTime = in.readLong();
        wakeLockTime = in.readLong();
        wakeLockFullTime = in.readLong();
        wakeLockWindowTime = in.readLong();
        tcpBytesReceived = in.readLong();
        tcpBytesSent = in.readLong();
        percent = in.readDouble();
        noCoveragePercent = in.readDouble();
        defaultPackageName = in.readString();
        // The enum travels as its constant name and is restored with valueOf, which throws for a
        // name that matches no constant.
        drainType = DrainType.valueOf(in.readString());
        mTotalPower = in.readDouble();
        mMaxPower = in.readDouble();
        sensorTime = in.readLong();
        reporter = in.readString();
        comment = in.readString();
        usageScheme = in.readInt();
    }

    /**
     * Instantiates a new Battery sipper parcel.
     *
     * @param usageStat the usage stat
     */
    public BatterySipperParcel(UsageStat usageStat) {

        // mTotalPower, mMaxPower, reporter, comment and usageScheme are not copied and keep their
        // initial values (100, 100, empty, empty, 0), so both percent helpers start out equal to
        // value.
        name = usageStat.name;
        iconId = usageStat.iconId;
        // Prefers the uid held by uidObj when there is one, and otherwise uses the plain uid
        // field.
        if (usageStat.uidObj != null) {
            uid = usageStat.uidObj.getUid();
        } else {
            uid = usageStat.uid;
        }
        value = usageStat.value;
        // Plain assignment, so this object and the UsageStat share the same array.
        values = usageStat.values;
        usageTime = usageStat.usageTime;
        cpuTime = usageStat.cpuTime;
        gpsTime = usageStat.gpsTime;
        wifiRunningTime = usageStat.wifiRunningTime;
        cpuFgTime = usageStat.cpuFgTime;
        wakeLockTime = usageStat.wakeLockTime;
        wakeLockFullTime = usageStat.wakeLockFullTime;
        wakeLockWindowTime = usageStat.wakeLockWindowTime;
        tcpBytesReceived = usageStat.tcpBytesReceived;
        tcpBytesSent = usageStat.tcpBytesSent;
        percent = usageStat.percent;
        noCoveragePercent = usageStat.noCoveragePercent;
        defaultPackageName = usageStat.defaultPackageName;
        drainType = usageStat.drainType;
        starts = usageStat.starts;
        sensorTime = usageStat.sensorTime;
    }


    /**
     * The constant CREATOR.
     */
    public static final Creator<BatterySipperParcel> CREATOR = new Creator<BatterySipperParcel>() {
        // Required by Parcelable; createFromParcel delegates to the private reading constructor.
        @Override
        public BatterySipperParcel createFromParcel(Parcel in) {
            return new BatterySipperParcel(in);
        }

        @Override
        public BatterySipperParcel[] newArray(int size) {
            return new BatterySipperParcel[size];
        }
    };

    /**
     * The Icon id.
     */
    public int iconId;

    /**
     * The Percent.
     */
    public double percent;
    /**
     * The No coverage percent.
     */
    public double noCoveragePercent;
    /**
     * The Gps time.
     */
    public long gpsTime;
    /**
     * The Sensor time.
     */
    public long sensorTime;
    public int usageScheme;
    /**
     * The Uid.
     */
    public int uid;
    /**
     * The Starts.
     */
    public int starts;
    /**
     * The Drain type.
     */
    public DrainType drainType;
    /**
     * The Usage time.
     */
    public long usageTime;
    /**
     * The Cpu time.
     */
    public long cpuTime;
    /**
     * The Cpu fg time.
     */
    public long cpuFgTime = 0;
    /**
     * The Wake lock time.
     */
    public long wakeLockTime;
    /**
     * The Wake lock full time.
     */
    public long wakeLockFullTime;
    /**
     * The Wake lock window time.
     */
    public long wakeLockWindowTime;
    /**
     * The Wifi running time.
     */
    public long wifiRunningTime;
    /**
     * The Values.
     */
    public double[] values;

    /**
     * The Default package name.
     */
    public String defaultPackageName;
    /**
     * The Value.
     */
    public double value;
    /**
     * Divisor for getTotalPowerPercent; at its default of 100 the percentage equals value.
     */
    public double mTotalPower=100;
    /**
     * The M max power.
     */
    public double mMaxPower=100;

    public String reporter = "";
    public String comment = "";
    /**
     * The Tcp bytes received.
     */
    public long tcpBytesReceived;
    /**
     * The Tcp bytes sent.
     */
    public long tcpBytesSent;

    /**
     * Gets max power percent.
     *
     * @return the max power percent
     */
    public double getMaxPowerPercent() {
        // For example, value 30 with mMaxPower 120 gives 25.0; a zero maximum yields Infinity or
        // NaN, as double division does.
        return value * 100 / mMaxPower;
    }

    /**
     * Gets total power percent.
     *
     * @return the total power percent
     */
    public double getTotalPowerPercent() {
        // For example, value 25 with mTotalPower 200 gives 12.5.
        return (value * 100) / mTotalPower;
    }

    @Override
    public String toString() {
        // The trailing b entry is the computed getTotalPowerPercent, not a stored field.
        return "BatterySipperParcel [name=" + name + ", iconId=" + iconId + ", uid="
                + uid + ", value=" + value + ", values="
                + Arrays.toString(values) + ", \ndrainType=" + drainType
                + ", usageTime=" + usageTime + ", cpuTime=" + cpuTime
                + ", \ngpsTime=" + gpsTime + ", wifiRunningTime="
                + wifiRunningTime + ", cpuFgTime=" + cpuFgTime
                + ", \nwakeLockTime=" + wakeLockTime
                + ", tcpBytesReceived=" + tcpBytesReceived
                + ", \ntcpBytesSent=" + tcpBytesSent + ", percent="
                + percent + ", \nnoCoveragePercent="
                + noCoveragePercent + ", defaultPackageName="
                + defaultPackageName + ", \nstarts=" + starts
                + ", mTotalPower=" + mTotalPower + ", mMaxPower="
                + mMaxPower + ", sensorTime=" + sensorTime + ", b=" +getTotalPowerPercent() +"]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeInt(starts);
        parcel.writeInt(iconId);
        parcel.writeInt(uid);
        parcel.writeDouble(value);
        // The length goes first so the reading constructor can size its array; values must be
        // non-null when parcelled.
        parcel.writeInt(values.length);
        parcel.writeDoubleArray(values);
        parcel.writeLong(usageTime);
        parcel.writeLong(cpuTime);
        parcel.writeLong(gpsTime);
        parcel.writeLong(wifiRunningTime);
        parcel.writeLong(cpuFgTime);
        parcel.writeLong(wakeLockTime);
        parcel.writeLong(wakeLockFullTime);
        parcel.writeLong(wakeLockWindowTime);
        parcel.writeLong(tcpBytesReceived);
        parcel.writeLong(tcpBytesSent);
        parcel.writeDouble(percent);
        parcel.writeDouble(noCoveragePercent);
        parcel.writeString(defaultPackageName);
        // Stored by constant name, so drainType must be set before parcelling; the reader restores
        // it with valueOf.
        parcel.writeString(drainType.name());
        parcel.writeDouble(mTotalPower);
        parcel.writeDouble(mMaxPower);
        parcel.writeLong(sensorTime);
        parcel.writeString(reporter);
        parcel.writeString(comment);
        // Last field written, matching the last read in the Parcel constructor.
        parcel.writeInt(usageScheme);
    }
}
