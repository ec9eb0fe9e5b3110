/*
 * Runs the checkin-flush work against a local HTTP server and checks which pending check-ins it
 * posts, which it records in resolvedCheckIns, and when it asks to be retried. Each test seeds
 * CapacitorStorage, may move the app to the background, then calls flush(), which schedules
 * through the plugin and runs the work with its constraints met. The server logs each request and
 * answers with a status chosen per token.
 */
package com.brilalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckinFlushWorkerTest {

    /**
     * Written by the server's handler thread and read by the test thread, hence the concurrent
     * collections.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> statusByToken = new ConcurrentHashMap<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which flush() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posts.add(exchange.getRequestMethod() + " " + path);
            // The token is the last path segment; a token not in statusByToken gets 200, and -1
            // sends no body.
            exchange.sendResponseHeaders(statusByToken.getOrDefault(path.substring(path.lastIndexOf('/') + 1), 200), -1);
            exchange.close();
        });
        server.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        controller = AppLauncher.open();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Schedules the flush as the page does, then lets it run as if the network were up. */
    private WorkInfo flush() throws Exception {
        Bridge bridge = controller.get().getBridge();
        // The trailing double slash checks base joining: the paths expected in posts have a single
        // slash before auth.
        String apiBase = "http://127.0.0.1:" + server.getAddress().getPort() + "//";
        AppLauncher.call(bridge, "schedule", new JSONObject().put("apiBase", apiBase));
        return AppLauncher.runWithNetworkUp(AppLauncher.works().get(0).getId());
    }

    @Test
    public void postsUnresolvedCheckInsAndRetriesFailures() throws Exception {
        // Six cases: h1 answers 200, h2 404, h3 503, h4 has no token, one entry has no hikeId, and
        // h0 is already resolved; only the first three may be posted.
        prefs.edit().putString("pendingCheckIns", "[{\"hikeId\":\"h1\",\"token\":\"ok\"},"
            + "{\"hikeId\":\"h2\",\"token\":\"gone\"},{\"hikeId\":\"h3\",\"token\":\"busy\"},{\"hikeId\":\"h4\"},"
            + "{\"token\":\"no-hike\"},{\"hikeId\":\"h0\",\"token\":\"done\"}]")
            .putString("resolvedCheckIns", "[\"h0\"]").commit();
        statusByToken.put("gone", 404);
        statusByToken.put("busy", 503);
        AppLauncher.toBackground(controller);

        WorkInfo work = flush();
        assertEquals(List.of("POST /auth/checkin/ok", "POST /auth/checkin/gone", "POST /auth/checkin/busy"), posts);
        assertEquals(Set.of("h0", "h1"), resolved());
        // The 503 leaves the work ENQUEUED for retry after one attempt; the second run below shows
        // a 404 alone does not.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, work.getRunAttemptCount());

        posts.clear();
        statusByToken.put("busy", 200);
        work = AppLauncher.runWithNetworkUp(work.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        // h2 is posted again because a 404 does not mark it resolved, while h1 and h0 are skipped.
        assertEquals(List.of("POST /auth/checkin/gone", "POST /auth/checkin/busy"), posts);
        assertEquals(Set.of("h0", "h1", "h3"), resolved());
    }

    private Set<String> resolved() throws Exception {
        JSONArray ids = new JSONArray(prefs.getString("resolvedCheckIns", "[]"));
        Set<String> set = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) set.add(ids.getString(i));
        return set;
    }

    @Test
    public void inTheForegroundSucceedsWithoutPosting() throws Exception {
        prefs.edit().putString("pendingCheckIns", "[{\"hikeId\":\"h1\",\"token\":\"ok\"}]").commit();
        // Without toBackground the app counts as in the foreground, so the work succeeds without
        // posting.
        assertEquals(WorkInfo.State.SUCCEEDED, flush().getState());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void missingOrUnparsablePendingListSucceedsWithoutPosting() throws Exception {
        AppLauncher.toBackground(controller);
        assertEquals(WorkInfo.State.SUCCEEDED, flush().getState());
        prefs.edit().putString("pendingCheckIns", "not json").commit();
        assertEquals(WorkInfo.State.SUCCEEDED, flush().getState());
        assertTrue(posts.isEmpty());
    }
}
