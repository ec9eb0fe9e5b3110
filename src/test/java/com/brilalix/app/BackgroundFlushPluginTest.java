/*
 * Drives the BackgroundFlush plugin's schedule and cancel calls through the WebView bridge, as the
 * page would, then reads back what WorkManager holds for the unique checkin-flush work. Each test
 * starts from a fresh test WorkManager and a newly opened MainActivity.
 */
package com.brilalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.BackoffPolicy;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFlushPluginTest {

    private Bridge bridge;

    @Before
    public void open() {
        // Done before the activity opens, so the work the plugin enqueues sits in the test
        // WorkManager that AppLauncher reads.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        bridge = AppLauncher.open().get().getBridge();
    }

    @Test
    public void scheduleEnqueuesOneNetworkBoundWorkAndKeepsIt() throws Exception {
        // Two schedules with different apiBase values; the checks below expect one enqueued work
        // still carrying a.test, so a repeat call leaves the first work in place.
        assertTrue(AppLauncher.call(bridge, "schedule", new JSONObject("{\"apiBase\":\"http://a.test\"}")).contains("\"success\":true"));
        assertTrue(AppLauncher.call(bridge, "schedule", new JSONObject("{\"apiBase\":\"http://b.test\"}")).contains("\"success\":true"));

        List<WorkInfo> works = AppLauncher.works();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        // WorkInfo does not expose constraints, input or backoff, so the stored WorkSpec is read
        // from WorkManager's database by id.
        WorkSpec spec = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase()
            .workSpecDao().getWorkSpec(works.get(0).getId().toString());
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        assertEquals("http://a.test", spec.input.getString("apiBase"));
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy);
        // backoffDelayDuration is in milliseconds, so this expects a 30-second base delay.
        assertEquals(30_000, spec.backoffDelayDuration);
    }

    @Test
    public void scheduleRejectsMissingOrEmptyApiBase() throws Exception {
        // An absent key and an empty string must both get the same refusal and enqueue nothing.
        for (String options : new String[] {"{}", "{\"apiBase\":\"\"}"}) {
            String reply = AppLauncher.call(bridge, "schedule", new JSONObject(options));
            assertTrue(reply, reply.contains("\"success\":false") && reply.contains("\"message\":\"apiBase is required\""));
        }
        assertTrue(AppLauncher.works().isEmpty());
    }

    @Test
    public void cancelEndsTheWork() throws Exception {
        AppLauncher.call(bridge, "schedule", new JSONObject("{\"apiBase\":\"http://a.test\"}"));
        assertTrue(AppLauncher.call(bridge, "cancel", null).contains("\"success\":true"));
        assertEquals(WorkInfo.State.CANCELLED, AppLauncher.works().get(0).getState());
    }
}
