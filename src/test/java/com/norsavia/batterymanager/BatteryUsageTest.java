/*
 * Checks three parts of battery usage: the comparator that orders UsageStat rows,
 * GetRunningAppsTask, which keeps only running apps that can be stopped, and
 * BetteryUsageStatAdapter, which draws a row and kills that row's app. Robolectric shadows supply
 * the package manager and the activity manager. Each test first installs packages and sets tasks
 * and processes, then reads back what the code under test kept or did. runningApps() waits for the
 * task's callback by pumping the main looper. The adapter tests feed it either that task's list or
 * a list built by hand.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsavia.batterymanager.adapter.BetteryUsageStatAdapter;
import com.norsavia.batterymanager.comparator.BatteryUsageComparator;
import com.norsavia.batterymanager.model.DrainType;
import com.norsavia.batterymanager.model.TaskAppsModel;
import com.norsavia.batterymanager.model.UsageStat;
import com.norsavia.batterymanager.service.GetRunningAppsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Builds a row of type APP whose trailing double array holds one value, the one the comparator
     * sorts on first. Package name and both CPU times are set as fields after construction.
     */
    private UsageStat stat(String packageName, double value, long cpuTime, long cpuFgTime) {
        UsageStat stat = new UsageStat(app, new ArrayList<UsageStat>(), null, packageName, DrainType.APP, 0, null,
                new double[] {value});
        stat.defaultPackageName = packageName;
        stat.cpuTime = cpuTime;
        stat.cpuFgTime = cpuFgTime;
        return stat;
    }

    /**
     * Registers a package with the shadow package manager. Passing ApplicationInfo.FLAG_SYSTEM
     * marks it a system app, and 0 marks it a user app.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * A task whose base activity belongs to the package, with one running activity.
     */
    private static ActivityManager.RunningTaskInfo task(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        task.numRunning = 1;
        return task;
    }

    /**
     * A process named after the package, with pid 1, listing that package as its only one.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name) {
        return new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
    }

    /**
     * Runs the task and pumps the main looper every 20 ms, up to 100 times (about two seconds), so
     * the callback posted there can deliver its list. Only the list is kept; the other callback
     * values are dropped. If no list arrives, get(0) throws IndexOutOfBoundsException and the test
     * fails.
     */
    private List<TaskAppsModel> runningApps() throws InterruptedException {
        final List<List<TaskAppsModel>> result = new ArrayList<>();
        new GetRunningAppsTask(activityManager, app.getPackageManager(),
                (list, mems, names) -> result.add(list)).execute();
        for (int wait = 0; wait < 100 && result.isEmpty(); wait++) {
            Thread.sleep(20);
            shadowOf(app.getMainLooper()).idle();
        }
        return result.get(0);
    }

    /**
     * Every key sorts in descending order. 0.9 comes first and 0.2 last. The three rows tied at
     * 0.5 are split by CPU time, 200 before 100, and the two at 200 by foreground time, 50 before
     * 0.
     */
    @Test
    public void comparatorSortsBySortValueThenCpuTimeThenForegroundTime() {
        UsageStat small = stat("a", 0.2, 0, 0);
        UsageStat large = stat("b", 0.9, 0, 0);
        UsageStat mid = stat("c", 0.5, 100, 0);
        UsageStat midMoreCpu = stat("d", 0.5, 200, 0);
        UsageStat midMoreForeground = stat("e", 0.5, 200, 50);
        List<UsageStat> list = new ArrayList<>(Arrays.asList(small, mid, midMoreCpu, large, midMoreForeground));
        Collections.sort(list, new BatteryUsageComparator());
        assertEquals(Arrays.asList(large, midMoreForeground, midMoreCpu, mid, small), list);
    }

    /**
     * Of five tasks only music survives. Idle has no process and systemui carries the system flag.
     * The app's own package and the one never installed are left out as well, though both have a
     * process.
     */
    @Test
    public void runningAppsAreTheNonSystemTasksWithAProcess() throws InterruptedException {
        install("com.example.music", 0);
        install("com.example.idle", 0);
        install("com.android.systemui", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(activityManager).setTasks(Arrays.asList(task("com.example.music"), task("com.example.idle"),
                task("com.android.systemui"), task("com.norsavia.batterymanager"), task("com.example.missing")));
        shadowOf(activityManager).setProcesses(Arrays.asList(process("com.example.music"),
                process("com.android.systemui"), process("com.norsavia.batterymanager"), process("com.example.missing")));
        List<TaskAppsModel> running = runningApps();
        assertEquals(1, running.size());
        assertEquals("com.example.music", running.get(0).getApp().baseActivity.getPackageName());
    }

    /** A row shows name, percent and progress; the stop button of a running app kills it. */
    @Test
    public void rowOfARunningAppShowsItsShareAndStopsIt() throws InterruptedException {
        install("com.example.music", 0);
        shadowOf(activityManager).setTasks(Collections.singletonList(task("com.example.music")));
        shadowOf(activityManager).setProcesses(Collections.singletonList(process("com.example.music")));
        BetteryUsageStatAdapter adapter = new BetteryUsageStatAdapter(app, 0, 0,
                Collections.singletonList(stat("com.example.music", 5, 0, 0)), runningApps());
        // A value of 5 out of a total of 40 is 12.5 percent. The text shows 12.50 % in the same
        // format, and the bar holds 12, so the fraction is dropped rather than rounded up.
        adapter.setTotlaPower(40);
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("com.example.music", ((TextView) row.findViewById(R.id.application_name)).getText().toString());
        assertEquals(String.format("%.2f %%", 12.5), ((TextView) row.findViewById(R.id.percent)).getText().toString());
        assertEquals(12, ((ProgressBar) row.findViewById(R.id.app_progress)).getProgress());

        Button stop = (Button) row.findViewById(R.id.stopBtn);
        assertTrue(stop.isEnabled());
        stop.performClick();
        // The shadow records the package last passed to killBackgroundProcesses; after the kill
        // the button turns disabled.
        assertEquals("com.example.music", shadowOf(activityManager).getBackgroundPackage());
        assertFalse(stop.isEnabled());
    }

    /** System apps, this app, apps not running and packages not installed cannot be stopped. */
    @Test
    public void stopButtonIsDisabledForAppsThatCannotBeStopped() throws InterruptedException {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.idle", 0);
        shadowOf(activityManager).setTasks(Arrays.asList(task("com.example.system"),
                task("com.norsavia.batterymanager"), task("com.example.gone")));
        List<UsageStat> stats = Arrays.asList(stat("com.example.system", 1, 0, 0),
                stat("com.norsavia.batterymanager", 1, 0, 0), stat("com.example.idle", 1, 0, 0),
                stat("com.example.gone", 1, 0, 0));
        // The task list is built by hand from the shadow's tasks instead of through
        // GetRunningAppsTask. That way the system app, this app and the uninstalled package all
        // reach the adapter as running, while idle is installed but has no task.
        List<TaskAppsModel> tasks = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo info : activityManager.getRunningTasks(10)) {
            TaskAppsModel model = new TaskAppsModel();
            model.setApp(info);
            tasks.add(model);
        }
        BetteryUsageStatAdapter adapter = new BetteryUsageStatAdapter(app, 0, 0, stats, tasks);
        // Each of the four rows has a value of 1 out of this total of 4.
        adapter.setTotlaPower(4);
        for (int i = 0; i < stats.size(); i++) {
            Button stop = (Button) adapter.getView(i, null, new FrameLayout(app)).findViewById(R.id.stopBtn);
            // The package name is the assertion message, so a failure names the row whose button
            // stayed enabled.
            assertFalse(stats.get(i).defaultPackageName, stop.isEnabled());
        }
        // No kill was ever requested while the rows were drawn.
        assertNull(shadowOf(activityManager).getBackgroundPackage());
    }
}
