/*
 * Receives the kept running-task models together with two string lists.
 */
package com.norsavia.batterymanager.service;

import com.norsavia.batterymanager.model.TaskAppsModel;

import java.util.List;

public interface OnTasksListener {

   void onMemUsageAnalyzed(List<TaskAppsModel> list, List<String> mems, List<String> names) ;
}
