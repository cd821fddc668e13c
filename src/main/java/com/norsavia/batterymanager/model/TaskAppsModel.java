package com.norsavia.batterymanager.model;

import android.app.ActivityManager;

/**
 * The type Task apps model.
 */
public class TaskAppsModel {
    /**
     * Pairs a running task with UI state. selected and isSystem both start false until set, and
     * app stays null until setApp is called.
     */
    private ActivityManager.RunningTaskInfo app;
    private boolean selected;
    private boolean isSystem = false;

    /**
     * Gets app.
     *
     * @return the app
     */
    public ActivityManager.RunningTaskInfo getApp() {
        return app;
    }

    /**
     * Sets app.
     *
     * @param app the app
     */
    public void setApp(ActivityManager.RunningTaskInfo app) {
        this.app = app;
    }

    /**
     * Is selected boolean.
     *
     * @return the boolean
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets selected.
     *
     * @param selected the selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Is system boolean.
     *
     * @return the boolean
     */
    public boolean isSystem() {
        return isSystem;
    }

    /**
     * Sets system.
     *
     * @param system the system
     */
    public void setSystem(boolean system) {
        isSystem = system;
    }
}
