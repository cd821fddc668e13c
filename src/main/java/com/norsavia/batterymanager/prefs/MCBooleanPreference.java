/*
 * Stores one boolean under the base class key in the default preferences; reads fall back to a
 * caller default, and each write is committed at once.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;

public class MCBooleanPreference extends MCBasePreference<Boolean> {
    public MCBooleanPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCBooleanPreference(Context context, String keyName) {
        super(context, keyName);
    }

    @Override
    public Boolean getValue(Boolean defaultValue) {
        // defaultValue is unboxed, so it must not be null.
        return getPreference().getBoolean(getKey(), defaultValue);
    }

    @Override
    public void setValue(Boolean newValue) {
        getPrefEditor().putBoolean(getKey(), newValue).commit();
    }
}
