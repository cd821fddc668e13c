/*
 * Tracks the battery level and status in static fields that other code reads through the getters,
 * and broadcasts its own ACTION_BATTERY_CHANGED whenever either value changes. The battery
 * receiver runs only while the screen is on: screen-off unregisters it, and screen-on registers it
 * again and reads the sticky battery intent at once. The receivers are held in static fields, so
 * their state is shared by every instance.
 */
package com.norsavia.batterymanager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.norsavia.batterymanager.BMApplication;

public class ScreenMonitorService extends Service {

	/**
	 * The app's package name plus ".CHANGED", which is a different action from the system's
	 * battery change.
	 */
	public final static String ACTION_BATTERY_CHANGED = String.format("%s.%s",
			BMApplication.getInstance().getPackageName(), "CHANGED");

	private static BroadcastReceiver mBatteryReceiver = null, mScreenOffReceiver = null, mScreenOnReceiver = null;
	/**
	 * Stays -1 until the first battery intent is read.
	 */
	private static int m_batteryLevelPercent = -1;
	private static int m_batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

	public static int getBatteryLevelPercent() {
		return m_batteryLevelPercent;
	}

	public static int getBatteryStatus() {
		return m_batteryStatus;
	}

	@Override
	public void onCreate() {// initialize
		enableBatteryReceiver(true);
		registerScreenOnReceiver();
		registerScreenOffReceiver();
		// Sends one broadcast even if the values did not change, so listeners get a first signal
		// at start.
		sendActionBatteryChanged();
	}

	@Override
	public void onDestroy() {// exit
		enableBatteryReceiver(false);

		unregisterReceiver(mScreenOffReceiver);
		mScreenOffReceiver = null;

		unregisterReceiver(mScreenOnReceiver);
		mScreenOnReceiver = null;
	}

	private void enableBatteryReceiver(boolean enable) {
		if (enable) {
			// The null check makes enabling twice harmless: a screen-on while the receiver is
			// already registered does nothing.
			if (mBatteryReceiver == null) {
				mBatteryReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						calculateBatteryLevel(intent);
					}
				};
				IntentFilter batteryFilter = new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED);
				// The battery broadcast is sticky, so registering returns the latest one, which is
				// read at once to fill the fields.
				final Intent stickyIntent = registerReceiver(mBatteryReceiver,
						batteryFilter);
				calculateBatteryLevel(stickyIntent);
			}
		} else {
			if (mBatteryReceiver != null) {
				unregisterReceiver(mBatteryReceiver);
				mBatteryReceiver = null;
			}
		}
	}

	private void registerScreenOffReceiver() {
		mScreenOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				enableBatteryReceiver(false);
			}
		};

		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, filter);
	}

	private void registerScreenOnReceiver() {
		mScreenOnReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				enableBatteryReceiver(true);
			}
		};

		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenOnReceiver, filter);
	}

	private void sendActionBatteryChanged() {
		Intent intent = new Intent(ACTION_BATTERY_CHANGED);
		sendBroadcast(intent);
	}

	private void calculateBatteryLevel(Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			final int batteryLevel = intent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			final int batteryMaxLevel = intent.getIntExtra(
					BatteryManager.EXTRA_SCALE, 100);
			// The integer percent truncates: level 199 of scale 200 gives 99, and 45 of 50 gives
			// 90; the scale counts as 100 if the extra is absent.
			final int currentBatteryLevelPercent = batteryLevel * 100
					/ batteryMaxLevel;
			final int batteryStatus = intent.getIntExtra(
					BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);

			// Broadcasts only on a change, so repeated intents with the same level and status stay
			// silent.
			if (m_batteryLevelPercent != currentBatteryLevelPercent
					|| m_batteryStatus != batteryStatus) {
				m_batteryLevelPercent = currentBatteryLevelPercent;
				m_batteryStatus = batteryStatus;

				sendActionBatteryChanged();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
