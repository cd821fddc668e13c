/*
 * Stores one int under the base class key in the default preferences; reads fall back to a caller
 * default, and each write is committed at once.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;

public class MCIntegerPreference extends MCBasePreference<Integer> {
    public MCIntegerPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCIntegerPreference(Context context, String keyName) {
        super(context, keyName);
    }

    @Override
    public Integer getValue(Integer defaultValue) {
        // defaultValue is unboxed, so it must not be null.
        return getPreference().getInt(getKey(), defaultValue);
    }

    @Override
    public void setValue(Integer newValue) {
        getPrefEditor().putInt(getKey(), newValue).commit();
    }

}
