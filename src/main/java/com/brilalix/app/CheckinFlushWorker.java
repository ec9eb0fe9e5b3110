/*
 * Posts queued check-ins to the server from a background job. It reads a pending JSON list and a
 * set of resolved hike ids from SharedPreferences. It POSTs each unresolved entry's token to
 * apiBase/auth/checkin/<token> and records each success back into the resolved set. The pending
 * list is only read here, and only the resolved set is rewritten. The job returns early while the
 * app is in the foreground, and it asks WorkManager for a retry only when a post neither succeeded
 * nor got a 4xx.
 */
package com.brilalix.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinFlushWorker extends Worker {

    /**
     * The pending key is only read here, while the resolved key is read and then fully rewritten.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String PENDING_KEY = "pendingCheckIns";
    private static final String RESOLVED_KEY = "resolvedCheckIns";

    public CheckinFlushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // In the foreground the job ends as success without posting, so it is not retried later.
        if (isAppForeground()) return Result.success();

        String apiBase = getInputData().getString("apiBase");
        if (apiBase == null || apiBase.isEmpty()) {
            return Result.success();
        }
        // Strip trailing slashes
        while (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pendingRaw = prefs.getString(PENDING_KEY, null);
        if (pendingRaw == null) return Result.success();

        List<JSONObject> pending = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(pendingRaw);
            for (int i = 0; i < arr.length(); i++) pending.add(arr.getJSONObject(i));
        } catch (Exception e) {
            // Unparseable JSON or a non-object entry ends the job as success, so a corrupt list
            // never triggers retries.
            return Result.success();
        }
        if (pending.isEmpty()) return Result.success();

        Set<String> resolved = readResolved(prefs);
        boolean anyFailed = false;

        for (JSONObject entry : pending) {
            String hikeId = entry.optString("hikeId", "");
            String token  = entry.optString("token",  "");
            // An entry is skipped if its hikeId was already resolved, either in an earlier run or
            // earlier in this loop, so a duplicate hikeId is not posted again after a success.
            if (hikeId.isEmpty() || resolved.contains(hikeId) || token.isEmpty()) continue;

            int status = postCheckin(apiBase, token);

            // A 4xx leaves the entry unresolved without requesting retry, so it is posted again on
            // the next scheduled run.
            if (status >= 200 && status < 300) {
                // Success — mark resolved.
                resolved.add(hikeId);
            } else if (status >= 400 && status < 500) {
                // Client error — don't retry.
            } else {
                // Any other status or a connection failure (0) — leave unresolved, will retry
                anyFailed = true;
            }
        }

        // Saved before returning, so successes from this run are skipped if WorkManager retries
        // the job.
        writeResolved(prefs, resolved);
        return anyFailed ? Result.retry() : Result.success();
    }

    /**
     * Returns the HTTP status code, or 0 for any exception such as a bad URL, a timeout or an I/O
     * error, and doWork treats 0 as retryable.
     */
    private int postCheckin(String apiBase, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiBase + "/auth/checkin/" + token);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // A stalled request fails after 20 seconds of connecting or reading instead of
            // blocking the worker.
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write("{}".getBytes("UTF-8"));
            os.flush();
            os.close();
            return conn.getResponseCode();
        } catch (Exception e) {
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * True only when a process whose name equals the package has foreground importance; a null
     * service, a null list or an exception gives false.
     */
    private boolean isAppForeground() {
        try {
            ActivityManager am = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            String pkg = getApplicationContext().getPackageName();
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && proc.processName != null && proc.processName.equals(pkg)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * If parsing fails partway, the ids added before the error are kept.
     */
    private Set<String> readResolved(SharedPreferences prefs) {
        Set<String> s = new HashSet<>();
        String raw = prefs.getString(RESOLVED_KEY, null);
        if (raw != null) {
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) s.add(arr.getString(i));
            } catch (Exception e) {}
        }
        return s;
    }

    /**
     * Stores the whole set as a JSON array, in HashSet iteration order.
     */
    private void writeResolved(SharedPreferences prefs, Set<String> ids) {
        JSONArray arr = new JSONArray();
        for (String id : ids) arr.put(id);
        prefs.edit().putString(RESOLVED_KEY, arr.toString()).apply();
    }

}
