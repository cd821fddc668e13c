// Stand-in, for compiling only, for the device's hidden battery statistics API: the members that
// BatteryStatUtil and UsageStat call. At run time the platform's own class is loaded instead.
package android.os;

import java.util.Map;

public abstract class BatteryStats {

    public abstract static class Timer {
        public abstract long getTotalTimeLocked(long elapsedRealtimeUs, int which);
    }

    public abstract static class Uid {
        public abstract int getUid();

        public abstract Map<String, ? extends Wakelock> getWakelockStats();

        public abstract Map<Integer, ? extends Sensor> getSensorStats();

        public abstract Map<String, ? extends Proc> getProcessStats();

        public abstract long getTcpBytesReceived(int which);

        public abstract long getTcpBytesSent(int which);

        public abstract long getWifiRunningTime(long elapsedRealtimeUs, int which);

        public abstract static class Wakelock {
            public abstract Timer getWakeTime(int type);
        }

        public abstract static class Sensor {
            public abstract int getHandle();

            public abstract Timer getSensorTime();
        }

        public abstract static class Proc {
            public abstract long getUserTime(int which);

            public abstract long getSystemTime(int which);

            public abstract long getForegroundTime(int which);

            public abstract long getTimeAtCpuSpeedStep(int speedStep, int which);
        }
    }
}
