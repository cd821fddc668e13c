/*
 * Stores one long under the base class key in the default preferences; reads fall back to a caller
 * default, and each write is committed at once.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;

public class MCLongPreference extends MCBasePreference<Long> {
    public MCLongPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCLongPreference(Context context, String keyName) {
        super(context, keyName);
    }

    @Override
    public Long getValue(Long defaultValue) {
        // defaultValue is unboxed, so it must not be null.
        return getPreference().getLong(getKey(), defaultValue);
    }

    @Override
    public void setValue(Long newValue) {
        getPrefEditor().putLong(getKey(), newValue).commit();
    }
}
