/*
 * Lists the apps behind up to 100 running tasks off the main thread, then hands the result to an
 * OnTasksListener on the main thread. A task is kept only if its package resolves to an app label,
 * is not among those marked as system, has a running process named after the package, and has a
 * label not already taken. Kept labels gather in names, which goes to the listener along with the
 * models.
 */
package com.norsavia.batterymanager.service;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.norsavia.batterymanager.model.TaskAppsModel;

import java.util.ArrayList;
import java.util.List;

public class GetRunningAppsTask extends AsyncTask<Object, List<TaskAppsModel>, List<TaskAppsModel>> {


  ActivityManager activityManager;
  OnTasksListener listener;
  PackageManager packageManager;

  public GetRunningAppsTask(ActivityManager ac,  PackageManager pm,  OnTasksListener listener) {

    this.activityManager = ac;
    this.listener = listener;
    this.packageManager = pm;
  }


  List<String> mems = new ArrayList<>();
  List<String> names = new ArrayList<>();


  @Override
  protected List<TaskAppsModel> doInBackground(Object... v) {
    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
    List<TaskAppsModel> list = new ArrayList<>();
    for (ActivityManager.RunningTaskInfo task : tasks) {
      TaskAppsModel model = new TaskAppsModel();


      String label = task.baseActivity.getPackageName();


      try {


        ApplicationInfo ai = packageManager.getApplicationInfo(task.baseActivity.getPackageName(), PackageManager.GET_META_DATA);
        CharSequence appLabel = packageManager.getApplicationLabel(ai);

        label = appLabel.toString();

        // A package counts as system if its lowercase name contains "system" or equals one of the
        // listed packages, and this app's own package is among them.
        if (task.baseActivity.getPackageName().toLowerCase().contains("system")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.norsavia.batterymanager")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.android.phone")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.android.contacts")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.android.htcdialer")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.htc.launcher")
                || task.baseActivity.getPackageName().toLowerCase().equals("com.android.launcher")) {

            model.setSystem(true);
        }


        Log.w("LABEL", appLabel.toString() + " " + task.baseActivity.getPackageName());

      } catch (Exception e) {
        // A package whose info cannot be read, for example one uninstalled in the meantime, is
        // treated as system and left out.
        model.setSystem(true);
      }

      if (task.numRunning == 0) {
        // A task with no running activities gets " (service)" added to its label, so "Maps" and
        // "Maps (service)" count as different names in the duplicate check below.
        label += " (service)";
      }
      if (!model.isSystem() && isNamedProcessRunning(task.baseActivity.getPackageName()) && !names.contains(label)) {

        names.add(label);
        model.setApp(task);
        list.add(model);
      }
    }

    return list;
  }


  @Override
  protected void onPostExecute(List<TaskAppsModel> taskAppsModels) {

    listener.onMemUsageAnalyzed(taskAppsModels, mems, names);
    super.onPostExecute(taskAppsModels);
  }

  private boolean isNamedProcessRunning(String name) {
    if (name == null) {
      return false;
    }

    List<ActivityManager.RunningAppProcessInfo> procs = activityManager
            .getRunningAppProcesses();

    for (ActivityManager.RunningAppProcessInfo proc : procs) {
      // This matches the whole process name, so a process such as "pkg:remote" does not count for
      // package "pkg".
      if (name.equals(proc.processName)) {
        return true;
      }
    }

    return false;
  }

}
