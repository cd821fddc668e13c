package com.norsavia.batterymanager;

import android.app.Application;
import android.content.Context;

/**
 * The application; its instance is reachable from code that has no context of its own.
 */
public class BMApplication extends Application {
    private static BMApplication instance;

    public static BMApplication getInstance() {
        return instance;
    }

    /**
     * Set as soon as the context is attached: static initializers of manifest receivers read it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }
}
