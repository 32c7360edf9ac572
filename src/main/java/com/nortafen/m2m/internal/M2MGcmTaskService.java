/*
 * Keeps one periodic GcmNetworkManager task that refreshes the M2M service state. When the task
 * framework asks for tasks to be initialized, the task is rescheduled only if M2MSvcConfig has GCM
 * keep-alive enabled. scheduleService can also be called directly. Each run calls
 * M2MServiceUtil.updateServiceState and reports success.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

public class M2MGcmTaskService extends GcmTaskService
{
    /**
     * PeriodicTask takes its period in seconds, so 60 * 60 = 3600 gives one run per hour.
     */
    private static final long TASK_PERIOD_SECONDS = 60 * 60; // run every hour

    private static final String TASK_TAG_PERIODIC = "m2m_gcm_queue_service_periodic";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        Log.i(TASK_TAG_PERIODIC, "initializing gcm task");
        M2MSvcConfig cfg = M2MSvcConfig.instance(getApplicationContext());
        if (cfg.isGcmKeepAliveEnabled()) {
            scheduleService(getApplicationContext());
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.i(TASK_TAG_PERIODIC, "running gcm task");
        M2MServiceUtil.updateServiceState(getApplicationContext());
        // Success is returned whatever updateServiceState did, so the task framework never retries
        // a run.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    public static void scheduleService(Context context) {
        Log.i(TASK_TAG_PERIODIC, "scheduling gcm task");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        // Cancelling any task with this tag first means repeated calls leave a single periodic
        // task instead of stacking duplicates.
        gcmNetworkManager.cancelTask(TASK_TAG_PERIODIC, M2MGcmTaskService.class);
        PeriodicTask periodicTask = new PeriodicTask.Builder()
            .setTag(TASK_TAG_PERIODIC)
            .setService(M2MGcmTaskService.class)
            .setPeriod(TASK_PERIOD_SECONDS)
            .build();
        gcmNetworkManager.schedule(periodicTask);
    }
}
