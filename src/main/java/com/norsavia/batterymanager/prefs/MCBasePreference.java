/*
 * Base for typed wrappers around a single key in the app's default SharedPreferences. Subclasses
 * supply getValue and setValue for their type, while this class holds the context and the key,
 * taken either directly or from a string resource id.
 */
package com.norsavia.batterymanager.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class MCBasePreference<T> {

    private Context prefContext;
    private String mKeyName;


    protected MCBasePreference(Context context, String keyName) {
        this.prefContext = context;
        this.mKeyName = keyName;
    }

    public MCBasePreference(Context context, int keyId) {
        this.prefContext = context;
        this.mKeyName = context.getString(keyId);
    }

    public abstract T getValue(T defaultValue);

    public abstract void setValue(T newValue);

    public void clearValue() {
        // commit writes synchronously, and its success result is ignored.
        getPrefEditor().remove(getKey()).commit();
    }

    public String getKey() {
        return mKeyName;
    }

    protected SharedPreferences.Editor getPrefEditor() {
        return getPreference().edit();
    }

    protected SharedPreferences getPreference() {
        // Looked up on every call, so each read or edit uses the current default preferences.
        return PreferenceManager.getDefaultSharedPreferences(prefContext);
    }

}
