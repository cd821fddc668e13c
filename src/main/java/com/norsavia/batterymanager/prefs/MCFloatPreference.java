/*
 * Stores one float under the base class key in the default preferences; reads fall back to a
 * caller default, and each write is committed at once.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;

public class MCFloatPreference extends MCBasePreference<Float> {
    public MCFloatPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCFloatPreference(Context context, String keyName) {
        super(context, keyName);
    }

    @Override
    public Float getValue(Float defaultValue) {
        // defaultValue is unboxed, so it must not be null.
        return getPreference().getFloat(getKey(), defaultValue);
    }

    @Override
    public void setValue(Float newValue) {
        getPrefEditor().putFloat(getKey(), newValue).commit();
    }
}
