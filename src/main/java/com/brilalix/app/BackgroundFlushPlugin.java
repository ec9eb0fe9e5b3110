/*
 * Exposes a BackgroundFlush plugin to the web layer with two calls that share WORK_NAME. schedule
 * enqueues one named WorkManager job that runs CheckinFlushWorker after the device has a network
 * connection, and it hands the worker the API base URL. cancel removes that same named job.
 */
package com.brilalix.app;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "BackgroundFlush")
public class BackgroundFlushPlugin extends Plugin {

    private static final String WORK_NAME = "checkin-flush";

    // Schedule a one-time background flush that runs once the network is connected.
    // If a worker is already enqueued (KEEP policy), this call is a no-op.
    @PluginMethod
    public void schedule(PluginCall call) {
        String apiBase = call.getString("apiBase");
        // A missing or empty apiBase rejects the call before any work is enqueued.
        if (apiBase == null || apiBase.isEmpty()) {
            call.reject("apiBase is required");
            return;
        }

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        Data inputData = new Data.Builder()
            .putString("apiBase", apiBase)
            .build();

        // When the worker returns retry, WorkManager waits 30 seconds and then grows the delay
        // exponentially between attempts, for example 30 s, 60 s, 120 s.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckinFlushWorker.class)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();

        WorkManager.getInstance(getContext()).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        );

        // Resolves once the request is handed to WorkManager, without waiting for the flush to run
        // or report its outcome.
        call.resolve();
    }

    // Cancel any enqueued flush work.
    @PluginMethod
    public void cancel(PluginCall call) {
        WorkManager.getInstance(getContext()).cancelUniqueWork(WORK_NAME);
        call.resolve();
    }
}
