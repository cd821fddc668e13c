/*
 * Stores the app's settings and cached battery statistics as named preferences, with one typed
 * getter and setter for each entry. The single shared instance comes from get, which keeps the
 * Context passed on the first call. Each accessor then builds a new preference wrapper for one key
 * on that context and either reads the entry with a default or writes the value, so this object
 * holds no copies of the values. setAggregationTime treats a read of -1 as "no start time yet",
 * and resetAggregationTime clears the entry so the next call records a fresh time. A few settings
 * are kept as strings and parsed on every read, falling back to built-in numbers when parsing
 * fails.
 */
package com.norsavia.batterymanager.util;

import android.content.Context;

import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.prefs.MCBooleanPreference;
import com.norsavia.batterymanager.prefs.MCFloatPreference;
import com.norsavia.batterymanager.prefs.MCIntegerPreference;
import com.norsavia.batterymanager.prefs.MCLongPreference;
import com.norsavia.batterymanager.prefs.MCStringPreference;

public class Config {
	/**
	 * Sole instance, created the first time get is called and returned on every later call.
	 */
	private static Config instance;
	/**
	 * Public keys such as this one let other code refer to the same stored entries; the private
	 * keys are reached only through the accessors below.
	 */
	public static final String SHOW_DETAILS = "show_details";
	
	private static final String STAT_DURATION = "stat_duration";
	
	public static final String APP_COUNT_KEY = "app_count_key";
	private static final String VERSION_8_OLDER = "VERSION_8_OLDER";
	
	public static final String SINCE_FILTER_KEY = "since_filter_key";
	public static final int AGGREGATION_MIN_COUNT = 2;
	public static final String AGGREGATION_COUNT = "aggregation_count";
	public static final String AGGREGATION_TIME = "aggregation_time";
	
	private static final String AVG_VOLTAGE = "avg_voltage";
	private static final String AVG_TEMPERATURE = "avg_temperature";
	private static final String AVG_BATTERY_TIME_LIFE = "avg_battery_time_life";
	private static final String AVG_CLOUD_VOLTAGE = "avg_cloud_vol";
	private static final String AVG_CLOUD_TEMPERATURE = "avg_cloud_temp";
	private static final String AVG_CLOUD_TIMELIFE = "avg_cloud_timelife";
	
	private static final String DEV_COMMENT = "dev_comment";
	private static final String DEV_USAGE_SCHEME = "dev_usage_scheme";
	private static final String DEVICE_ID = "device_id";
	private static final String REPORTER_NAME = "reporter";
	private static final String REPORTER_ANANYMOUS = "reporter_ananymous";
	
	private static final String TEMPERATURE_UNIT = "temperature_unit";
	
	public static final String SYS_PROC_KEY = "sys_proc_key";
	public static final String SYS_APP_KEY = "sys_app_key";
	public static final String USER_APP_KEY = "user_app_key";
	
	private static final String UPLOADING = "uploading";

	private static final String FIRST_RUN = "first_run";
	private static final String PRIVACY_ACCEPT = "privacy_accept";
	private static final String WELCOME_MSG_ACCEPT = "welcome_msg_accept";
	private static final String LAST_DEVICE_UPLOAD = "LastDeviceUpload";

	public static final String NOTIFY="ntf";
	private static final String SCREEN_BRIGHTNESS_DIFF = "screen_brightness_diff";
	private static final String AVG_SCREEN_TIME_USAGE = "avg_screen_time_usage";
	private static final String USAGE_TYPE_KEY = "usage_type";
	
	/**
	 * Usage-type codes saved by setUsageType and returned by getUsageType. They run from 0 to 9,
	 * with LEAK_BATTERY set to 10 out of sequence, and an unset entry reads as BATTERY_USAGE (1).
	 */
	public static final int BATTERY_USAGE_AVG = 0;
	public static final int BATTERY_USAGE = 1;
	public static final int LEAK_BATTERY = 10;
	public static final int CPU_USAGE = 2;
	public static final int NETWORK_USAGE = 3;
	public static final int GPS_USAGE = 4;
	public static final int SENSOR_USAGE = 5;
	public static final int WAKELOCK_USAGE = 6;
	public static final int WAKELOCK_FULL_USAGE = 7;
	public static final int WAKELOCK_WINDOW_USAGE = 8;
	public static final int MISC_USAGE = 9;
		
	/**
	 * The threshold is stored as text rather than as a float, and getBatteryAlertThreshold parses
	 * it on each read.
	 */
	public static final String BATTERY_ALERT_THRESHOLD ="battery_leak_alert_threshold";
	private static final String BATTERY_LEAK_FREQUENCY_KEY = "battery_leak_frequency";
	private static final String BATTERY_IGNORE_SYS_APP = "battery_leak_ignore_system_app";
	
	/**
	 * Count returned by getAggregationCount before any count has been stored, so a fresh install
	 * reads 0.
	 */
	private static final int BATTERY_BASE = 0;
	
	/**
	 * Context captured by the first get call; every preference wrapper in this class is built with
	 * it.
	 */
	private Context context;
	private Config(Context c){
		context = c;
	}
	
	/**
	 * Only the first call's context is kept: once the instance exists, any later argument c is
	 * ignored.
	 */
	public static Config get(Context c){
		if(instance == null)
			instance = new Config(c);
		return instance;
	}
	
	public int getAppCount(){
		// A default of -1 lets a caller tell "never counted" apart from a stored count of 0.
		return new MCIntegerPreference(context, APP_COUNT_KEY).getValue(-1);
	}
	
	public void setAppCount(int count) {
		new MCIntegerPreference(context, APP_COUNT_KEY).setValue(count);
	}
	
	public long getStatDuration(){
		MCLongPreference pref = new MCLongPreference(context, STAT_DURATION);
		return pref.getValue(-1L);
	}
	
	public void setStatDuration(long d){
		MCLongPreference pref = new MCLongPreference(context, STAT_DURATION);
		pref.setValue(d);
	}

	public boolean isVersion8OrOlder(){
		MCBooleanPreference pref = new MCBooleanPreference(context, VERSION_8_OLDER);
		return pref.getValue(false);
	}
	
	public void setVersion8OrOlder(boolean t){
		MCBooleanPreference pref = new MCBooleanPreference(context, VERSION_8_OLDER);
		pref.setValue(t);
	}
	
	public int getSinceFilter(){
		MCIntegerPreference pref = new MCIntegerPreference(context, SINCE_FILTER_KEY);
		return pref.getValue(0);
	}
	public void setSinceFilter(int f) {
		MCIntegerPreference pref = new MCIntegerPreference(context, SINCE_FILTER_KEY);
		pref.setValue(f);
	}
	
	public int getAggregationCount(){
		MCIntegerPreference count = new MCIntegerPreference(context, AGGREGATION_COUNT);
		// Falls back to BATTERY_BASE, so an unset count reads as 0 rather than -1 like the
		// neighbouring time and average readers.
		return count.getValue(BATTERY_BASE);
	}
	
	public void setAggregationCount(int c){
		MCIntegerPreference count = new MCIntegerPreference(context, AGGREGATION_COUNT);
		count.setValue(c);
	}
	
	public long getAggregationTime(){
		MCLongPreference time = new MCLongPreference(context, AGGREGATION_TIME);
		return time.getValue(-1L);
	}
	
	/**
	 * Clearing the entry makes the next read give -1 again, which lets setAggregationTime record a
	 * new start.
	 */
	public void resetAggregationTime() {
		MCLongPreference pref = new MCLongPreference(context, AGGREGATION_TIME);
		pref.clearValue();
	}

	public void setAggregationTime() {
		MCLongPreference time = new MCLongPreference(context, AGGREGATION_TIME);
		// Writes the current time only when the read gives -1, that is, before the first call or
		// after resetAggregationTime. Repeated calls keep the first stamp: a call at 1000 ms
		// followed by one at 5000 ms leaves 1000 stored.
		if(time.getValue(-1L)==-1L){
			time.setValue(System.currentTimeMillis());
		}
	}
	
	/**
	 * Averages default to -1, so callers can tell "not yet computed" apart from a real reading.
	 */
	public float getAvgVoltage(){
		MCFloatPreference avg = new MCFloatPreference(context, AVG_VOLTAGE);
		return avg.getValue(-1f);
	}
	
	public void setAvgVoltage(float average){
		MCFloatPreference avg = new MCFloatPreference(context, AVG_VOLTAGE);
		avg.setValue(average);
	}

	public float getAvgTemperature(){
		MCFloatPreference avg = new MCFloatPreference(context, AVG_TEMPERATURE);
		return avg.getValue(-1f);
	}
	
	public void setAvgTemperature(float average){
		MCFloatPreference avg = new MCFloatPreference(context, AVG_TEMPERATURE);
		avg.setValue(average);
	}

	public long getAvgBatteryTimeLife(){
		MCLongPreference avg = new MCLongPreference(context, AVG_BATTERY_TIME_LIFE);
		return avg.getValue(-1L);
	}
	
	public void setAvgBatteryTimeLife(long average){
		MCLongPreference avg = new MCLongPreference(context, AVG_BATTERY_TIME_LIFE);
		avg.setValue(average);
	}

	public float getAvgCloudVoltage(){
		MCFloatPreference vol = new MCFloatPreference(context, AVG_CLOUD_VOLTAGE);
		return vol.getValue(-1f);
	}
	
	public void setAvgCloudVoltage(float voltage){
		MCFloatPreference vol = new MCFloatPreference(context, AVG_CLOUD_VOLTAGE);
		vol.setValue(voltage);
	}
	
	public float getAvgCloudTemperature(){
		MCFloatPreference vol = new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE);
		return vol.getValue(-1f);
	}
	
	public void setAvgCloudTemperature(float temperature){
		MCFloatPreference vol = new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE);
		vol.setValue(temperature);
	}
	
	/**
	 * The cloud figure is a float, while the local average from getAvgBatteryTimeLife is a long,
	 * so comparing the two needs a conversion.
	 */
	public float getAvgCloudBatteryTimeLife(){
		MCFloatPreference timelife = new MCFloatPreference(context, AVG_CLOUD_TIMELIFE);
		return timelife.getValue(-1f);
	}

	public void setAvgCloudBatteryTimeLife(float life){
		MCFloatPreference timelife = new MCFloatPreference(context, AVG_CLOUD_TIMELIFE);
		timelife.setValue(life);
	}


	public String getDevComment() {
		return new MCStringPreference(context, DEV_COMMENT).getValue("");
	}
	public void setDevComment(String comment) {
		MCStringPreference pref = new MCStringPreference(context, DEV_COMMENT);
		pref.setValue(comment);
	}
	public int getDevUsageScheme() {
		MCIntegerPreference pref = new MCIntegerPreference(context, DEV_USAGE_SCHEME);
		return pref.getValue(0);
	}
	public void setDevUsageScheme(int scheme) {
		MCIntegerPreference pref = new MCIntegerPreference(context, DEV_USAGE_SCHEME);
		pref.setValue(scheme);
	}
	
	public long getDeviceId() {
		MCLongPreference pref = new MCLongPreference(context, DEVICE_ID);
		// Reads 0 until setDeviceId stores an id.
		return pref.getValue(0L);
	}
	public void setDeviceId(long devId) {
		MCLongPreference pref = new MCLongPreference(context, DEVICE_ID);
		pref.setValue(devId);
	}
	public String getReporter() {
		return new MCStringPreference(context, REPORTER_NAME).getValue("");
	}
	public void setReporter(String reporter) {
		MCStringPreference pref = new MCStringPreference(context, REPORTER_NAME);
		pref.setValue(reporter);
	}
	public boolean isAnanymousReporter() {
		MCBooleanPreference pref = new MCBooleanPreference(context, REPORTER_ANANYMOUS);
		return pref.getValue(false);
	}
	public void setAnanymousReporter(boolean ananymous) {
		MCBooleanPreference pref = new MCBooleanPreference(context, REPORTER_ANANYMOUS);
		pref.setValue(ananymous);
	}
	
	public boolean isCelsiusTemperature() {
		MCStringPreference pref = new MCStringPreference(context, TEMPERATURE_UNIT);
		// The unit is stored as a string code, and an unset entry reads as "0". Celsius is
		// therefore reported until some other code, for example "1", is saved; after that this
		// method returns false.
		String value = pref.getValue("0");
		return ("0".equals(value));
	}

	public boolean isSysApp(){
		// The system-app, system-process and user-app filters all default to true, so each one
		// reads as enabled until it is switched off.
		return new MCBooleanPreference(context, SYS_APP_KEY).getValue(true);
	}

	public void setSysApp(boolean t){
		new MCBooleanPreference(context, SYS_APP_KEY).setValue(t);
	}

	public boolean isSysProc(){
		return new MCBooleanPreference(context, SYS_PROC_KEY).getValue(true);
	}

	public void setSysProc(boolean t){
		new MCBooleanPreference(context, SYS_PROC_KEY).setValue(t);
	}

	public boolean isUserApp(){
		return new MCBooleanPreference(context, USER_APP_KEY).getValue(true);
	}

	public void setUserApp(boolean t){
		new MCBooleanPreference(context, USER_APP_KEY).setValue(t);
	}
	
	public void setUploading(boolean uploading) {
		MCBooleanPreference pref = new MCBooleanPreference(context, UPLOADING);
		pref.setValue(uploading);
	}

	public boolean isUploading() {
		return new MCBooleanPreference(context, UPLOADING).getValue(false);
	}
	
	public boolean isFirstRun(){
		MCBooleanPreference run = new MCBooleanPreference(context, FIRST_RUN);
		// Reads true until setFirstRun(false) is stored.
		return run.getValue(true);
	}

	public void setFirstRun(boolean firstRun){
		MCBooleanPreference pref = new MCBooleanPreference(context, FIRST_RUN);
		pref.setValue(firstRun);
	}

	public boolean isPrivacyAccept(){
		MCBooleanPreference pref = new MCBooleanPreference(context, PRIVACY_ACCEPT);
		return pref.getValue(false);
	}

	public void setPrivacyAccept(boolean accept){
		MCBooleanPreference pref = new MCBooleanPreference(context, PRIVACY_ACCEPT);
		pref.setValue(accept);
	}

	public boolean isWelcomMessageAccept(){
		MCBooleanPreference pref = new MCBooleanPreference(context, WELCOME_MSG_ACCEPT);
		return pref.getValue(false);
	}

	public void setWelcomMessageAccept(boolean accept){
		MCBooleanPreference pref = new MCBooleanPreference(context, WELCOME_MSG_ACCEPT);
		pref.setValue(accept);
	}
	
	public long getLastDeviceUpload() {
		MCLongPreference pref = new MCLongPreference(context, LAST_DEVICE_UPLOAD);
		return pref.getValue(0L);
	}
	public void setLastDeviceUpload(long lastTime) {
		MCLongPreference pref = new MCLongPreference(context, LAST_DEVICE_UPLOAD);
		pref.setValue(lastTime);
	}

	public Float getScreenBrightnessBatteryDiff() {
		MCFloatPreference pref = new MCFloatPreference(context, SCREEN_BRIGHTNESS_DIFF);
		// Returns a boxed Float. It is 0.6 unless a value has been stored under the key, and this
		// class has no setter for it.
		return pref.getValue(0.6f);		
	}

	public long getAvgScreenTimeUsage() {
		MCLongPreference pref = new MCLongPreference(context, AVG_SCREEN_TIME_USAGE);
		// The default of 1,800,000 ms is 30 minutes; there is no setter here either.
		return pref.getValue(1800000L);		
	}

	public int getUsageType() {
		MCIntegerPreference pref = new MCIntegerPreference(context, USAGE_TYPE_KEY);
		return pref.getValue(BATTERY_USAGE);
	}
	public void setUsageType(int usage){
		MCIntegerPreference pref = new MCIntegerPreference(context, USAGE_TYPE_KEY);
		pref.setValue(usage);
	}

	public boolean isBatteryLeakAlert() {
		// The key comes from a string resource instead of a constant. The default comes from the
		// boolean resource is_paid, so the initial on/off state follows the build's resources
		// until the user changes it.
		MCBooleanPreference pref = new MCBooleanPreference(context, R.string.leak_alert_key);
		return pref.getValue(context.getResources().getBoolean(R.bool.is_paid));
	}


	//Default: check every 3 hours
	public long getAnalysisFrequency() {
		// 21,600,000 ms (6 hours) is returned only if reading or parsing throws. When nothing is
		// stored, the default string "10800000" (3 hours) is parsed instead, which matches the
		// comment above. A stored "abc" makes parseLong throw and yields the 6-hour value.
		long time = 60*60*6*1000L;
		// Catching Throwable turns any failure in building, reading or parsing into the fallback
		// value instead of letting it reach the caller.
		try{
			MCStringPreference frequency = new MCStringPreference(context, BATTERY_LEAK_FREQUENCY_KEY);
			String interval = frequency.getValue(String.valueOf(3*60*60*1000L));
			time =  Long.parseLong(interval);
		}catch (Throwable t){

		}
		return time;
	}

	public int getAppCountStep() {
		// A fixed step of 6, not backed by any preference.
		return 6;
	}

	public boolean isBatteryLeakAlertIgnoreSysApp() {
		MCBooleanPreference pref = new MCBooleanPreference(context, BATTERY_IGNORE_SYS_APP);
		// Defaults to true, so system apps are skipped by this check until the setting is turned
		// off.
		return pref.getValue(true);
	}

	public float getBatteryAlertThreshold() {
		float delta =0.4f;
		MCStringPreference pref = new MCStringPreference(context, BATTERY_ALERT_THRESHOLD);
		// The stored text is parsed each time. "0.25" gives 0.25f, while a non-numeric string such
		// as "x" raises NumberFormatException, leaving delta at its initial 0.4.
		String thresHold = pref.getValue("0.4");
		try{
			delta =  Float.parseFloat(thresHold);
		}catch (NumberFormatException nfe){

		}
		return delta;
	}
}
