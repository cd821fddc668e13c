/*
 * Draws a home-screen widget that shows the battery level as a ring and a percent label, and keeps
 * it refreshed. On Android O and later, enabling the widget or a boot registers runtime receivers
 * in the application context. These are a battery receiver, which re-broadcasts the app's own
 * change action whenever level or status changes, and screen on/off receivers, which register and
 * drop it so it listens only while the screen is on. Earlier versions start ScreenMonitorService
 * instead, and a five-minute inexact alarm adds periodic broadcasts. Every broadcast this provider
 * receives redraws all its widgets from the sticky battery intent; receivers and last-sent values
 * are static, so they outlive each provider instance.
 */
package com.norsavia.batterymanager.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.norsavia.batterymanager.BMApplication;
import com.norsavia.batterymanager.MainActivity;
import com.norsavia.batterymanager.R;
import com.norsavia.batterymanager.service.ScreenMonitorService;

public class BatteryPercentageWidgetProvider extends AppWidgetProvider {

    /**
     * Drawing state. init rebuilds all of it on every update, so these starting values are
     * overwritten before anything is drawn.
     */
    private RectF rectF;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;
    private int color = Color.DKGRAY;

    /**
     * App-specific action: the package name plus ".CHANGED", computed through
     * BMApplication.getInstance() when the class loads.
     */
    public final static String ACTION_BATTERY_CHANGED = String.format("%s.%s", BMApplication.getInstance().getPackageName(), "CHANGED");
    private static BroadcastReceiver mBatteryReceiver;
    /**
     * Last level and status that were broadcast; -1 and UNKNOWN make the first real reading differ
     * and trigger a broadcast.
     */
    private static int m_batteryLevelPercent = -1;
    private static int m_batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * Registered only by startLocal; stopLocal unregisters them and sets them back to null.
     */
    private static BroadcastReceiver mScreenOnReceiver;
    private static BroadcastReceiver mScreenOffReceiver;


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The alarm is set on every version; only the choice between receivers and service depends
        // on the version.
        turnAlarmOnOff(context, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startLocal(context);
        }
        else {
            Intent serviceIntent = new Intent(context, ScreenMonitorService.class);
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Below O only the alarm is cancelled here.
        turnAlarmOnOff(context, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopLocal(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws every instance of this provider, not only the ids passed in.
        updateWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onEnabled, onUpdate and the other
        // callbacks, so an update broadcast redraws twice: once through onUpdate and once below.
        super.onReceive(context,intent);
        if (intent != null) {
            // Boot, including the QUICKBOOT_POWERON variant, restarts monitoring, because runtime
            // receivers do not survive the process.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ||
                    intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")) {
                Intent serviceIntent = new Intent(context, ScreenMonitorService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startLocal(context);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
        }
        // Runs for any action that reaches this provider.
        updateWidgets(context);
    }

    private void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // init resets the paints and progress before the level is read.
        init(context);
        progress = calculateBatteryLevel(context);
        if (appWidgetManager != null) {
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            if (allWidgetIds != null && allWidgetIds.length > 0) {
                for (int i = 0; i < allWidgetIds.length; i++) {
                    int widgetId = allWidgetIds[i];
                    Intent intent = new Intent(context,MainActivity.class);
                    // Tapping the ring opens MainActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,0);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.battery_percentage_widget);
                    remoteViews.setOnClickPendingIntent(R.id.battery_progress_image,pendingIntent);

                    // A 94 dp ring; at density 2 that is 188 px.
                    int size = (int) pxFromDp(context, 94);
                    // Insetting by half the stroke keeps the stroke inside the bitmap: a 7 dp
                    // stroke at density 2 is 14 px, so the oval spans 7 to 181.
                    rectF.set(0 + strokeWidth / 2,
                            0 + strokeWidth / 2,
                            size - strokeWidth / 2,
                            size - strokeWidth / 2);

                    Bitmap bitmap = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawOval(rectF,backgroundPaint);
                    // The sweep starts at -90 degrees, the top, and runs clockwise; 75 percent
                    // gives 270 degrees.
                    float angle = progress * 360 / max;
                    canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);

                    remoteViews.setImageViewBitmap(R.id.battery_progress_image,bitmap);
                    remoteViews.setTextViewText(R.id.percentage_txt,String.format("%d%%",(int)progress));
                    appWidgetManager.updateAppWidget(widgetId,remoteViews);
                }
            }
        }
    }

    /**
     * Inverse of pxFromDp: divides by the display density, so 188 px at density 2 is 94 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private void init(Context context) {
        rectF = new RectF();
        // A 7 dp stroke converted to pixels.
        strokeWidth = pxFromDp(context, 7);
        progress = 0f;
        color = context.getResources().getColor(R.color.violet_primary);
        min = 0;
        max = 100;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track ring uses the same colour at 30 percent of its alpha; an opaque alpha of 255
        // becomes 77.
        backgroundPaint.setColor(adjustAlpha(color, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
    }

    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    private int calculateBatteryLevel(Context context) {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division: level 45 on scale 50 gives 90.
        return (level * 100) / scale;
    }

    public static void turnAlarmOnOff(Context context, boolean isAlarmOn) {
        int intervalMillis = 5 * 60 * 1000; // 5 minutes

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ScreenMonitorService.ACTION_BATTERY_CHANGED);
        // The same request code 0 and the same action let cancel match the PendingIntent that was
        // created when the alarm was set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        if (isAlarmOn) {
            // ELAPSED_REALTIME does not wake the device; the first broadcast comes about one
            // second later, then roughly every five minutes.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000, intervalMillis, alarmIntent);
        }
        else {
            alarmManager.cancel(alarmIntent);
        }
    }

    private void startLocal(Context context) {
        // A manifest receiver's own context may not register receivers, so the application's does.
        context = context.getApplicationContext();
        enableBatteryReceiver(true, context);
        registerScreenOnReceiver(context);
        registerScreenOffReceiver(context);
        // One immediate app-level change broadcast, so there is no wait for the first level
        // change.
        sendActionBatteryChanged(context);
    }

    private void stopLocal (Context context) {
        enableBatteryReceiver(false, context);
        // Null when startLocal has not run in this process, e.g. after a restart.
        if (mScreenOffReceiver != null) {
            context.unregisterReceiver(mScreenOffReceiver); mScreenOffReceiver = null;
        }
        if (mScreenOnReceiver != null) {
            context.unregisterReceiver(mScreenOnReceiver); mScreenOnReceiver = null;
        }
    }

    private void enableBatteryReceiver (boolean enable, final Context context) {
        if (enable) {
            // The null check keeps repeated screen-on events from registering a second battery
            // receiver.
            if (mBatteryReceiver == null) {
                mBatteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        calculateBatteryLevel(intent, receiverContext);
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // "calculateBatteryLevel" is called immediately,
                // in order to not wait for the next battery change
                Intent batteryIntent = context.registerReceiver(mBatteryReceiver, filter);
                calculateBatteryLevel(batteryIntent, context);
            }
        }
        else {
            if (mBatteryReceiver != null) {
                // Clearing the reference lets the next enable register again.
                context.unregisterReceiver(mBatteryReceiver); mBatteryReceiver = null;
            }
        }
    }

    private void registerScreenOffReceiver (final Context context) {
        // Screen off drops the battery receiver, so changes are not tracked while the screen is
        // dark; screen on registers it again, and that registration returns the sticky intent for
        // a fresh reading.
        mScreenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                enableBatteryReceiver(false, receiverContext);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenOffReceiver, filter);
    }

    private void registerScreenOnReceiver (final Context context) {
        mScreenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                enableBatteryReceiver(true, receiverContext);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(mScreenOnReceiver, filter);
    }

    private void sendActionBatteryChanged(Context context) {
        Intent intent = new Intent(ACTION_BATTERY_CHANGED);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument version, this reads a delivered intent, defaults a missing level to
     * -1, and only broadcasts; it never redraws.
     */
    private void calculateBatteryLevel(Intent intent, Context context) {

        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // Same integer scaling as above: level 1 on scale 100 gives 1.
            int batteryLevelPercent = (level * 100) / scale;
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            // Broadcast only when something changed; plugging in changes the status even while the
            // level stays at 80.
            if ((m_batteryLevelPercent != batteryLevelPercent) ||
                    (m_batteryStatus != batteryStatus))
            {
                m_batteryLevelPercent = batteryLevelPercent;
                m_batteryStatus = batteryStatus;
                sendActionBatteryChanged(context);
            }

        }
    }

}
