/*
 * Stores one string under the base class key in the default preferences; reads fall back to a
 * caller default, and each write is committed at once.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;

public class MCStringPreference extends MCBasePreference<String> {
    public MCStringPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCStringPreference(Context context, String keyName) {
        super(context, keyName);
    }

    @Override
    public String getValue(String defaultValue) {
        // Unlike the numeric wrappers, a null default is allowed and is returned when the key is
        // absent.
        return getPreference().getString(getKey(), defaultValue);
    }

    @Override
    public void setValue(String newValue) {
        getPrefEditor().putString(getKey(), newValue).commit();
    }
}
