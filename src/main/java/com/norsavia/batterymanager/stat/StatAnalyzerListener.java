/*
 * Notified once a stats refresh finishes without an exception.
 */
package com.norsavia.batterymanager.stat;

public interface StatAnalyzerListener {

    void onAnalyzeFinish();
}
