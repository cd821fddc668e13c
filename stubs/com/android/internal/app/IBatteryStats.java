// Stand-in, for compiling only, for the device's hidden battery statistics service interface:
// the members that BatteryStatUtil calls. At run time the platform's own class is loaded instead.
package com.android.internal.app;

import android.os.IBinder;
import android.os.RemoteException;

public interface IBatteryStats {
    byte[] getStatistics() throws RemoteException;

    abstract class Stub {
        public static IBatteryStats asInterface(IBinder obj) {
            throw new UnsupportedOperationException("hidden platform API");
        }
    }
}
