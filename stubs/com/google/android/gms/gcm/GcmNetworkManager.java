/*
 * Stand-in for Play services' GcmNetworkManager, the scheduler in the Play services app: it keeps
 * the tasks scheduled by each app (getScheduledTasks lets a run read them). Running a task is the
 * Play services app starting the task's service with GcmTaskService.ACTION_TASK_READY.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static final Map<Context, GcmNetworkManager> instances = new WeakHashMap<>();

    private final List<PeriodicTask> tasks = new ArrayList<>();

    public static synchronized GcmNetworkManager getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), c -> new GcmNetworkManager());
    }

    /** As the real one without setUpdateCurrent: a task whose tag is already scheduled is ignored. */
    public synchronized void schedule(PeriodicTask task) {
        for (PeriodicTask t : tasks) {
            if (t.getTag().equals(task.getTag()) && t.getServiceName().equals(task.getServiceName())) {
                return;
            }
        }
        tasks.add(task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.removeIf(t -> t.getTag().equals(tag) && t.getServiceName().equals(service.getName()));
    }

    public synchronized List<PeriodicTask> getScheduledTasks() {
        return new ArrayList<>(tasks);
    }
}
