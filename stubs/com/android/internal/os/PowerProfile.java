// Stand-in, for compiling only, for the device's hidden power profile: the members that
// BatteryStatUtil calls. At run time the platform's own class is loaded instead.
package com.android.internal.os;

import android.content.Context;

public class PowerProfile {
    public PowerProfile(Context context) {
    }

    public int getNumSpeedSteps() {
        throw new UnsupportedOperationException("hidden platform API");
    }

    public double getAveragePower(String type) {
        throw new UnsupportedOperationException("hidden platform API");
    }

    public double getAveragePower(String type, int level) {
        throw new UnsupportedOperationException("hidden platform API");
    }
}
