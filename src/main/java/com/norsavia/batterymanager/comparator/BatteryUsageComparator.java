/*
 * Orders usage stats for a descending sort. Higher sort values come first; a tie falls back to
 * larger CPU time, then to larger foreground CPU time.
 */
package com.norsavia.batterymanager.comparator;

import com.norsavia.batterymanager.model.UsageStat;

import java.util.Comparator;

public class BatteryUsageComparator implements Comparator<UsageStat> {
    @Override
    public int compare(UsageStat e1, UsageStat e2) {
        int diff;
        if (e2.getSortValue() == e1.getSortValue()) {
            if (e2.cpuTime == e1.cpuTime) {
                diff = (int) (e2.cpuFgTime - e1.cpuFgTime);
            }
            else {
                diff = (int) (e2.cpuTime - e1.cpuTime);
            }

        }
        else {
            diff = Double.compare(e2.getSortValue(), e1.getSortValue());
        }

        return diff;
    }
}
