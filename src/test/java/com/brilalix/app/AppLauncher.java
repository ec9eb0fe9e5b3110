package com.brilalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric: mvn test -Dtest=AppLauncher. With -Dpending='[...]' it stores
 * the page's pending check-ins; with -Dcalls='[{"methodName":..,"options":{..}}]' it plays the page,
 * posting each call to BackgroundFlush through the WebView's androidBridge; with -Dpending it then
 * leaves the app and lets the checkin-flush work run once the network is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static int callbackId;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilalix.app.androidx-startup");
        // work-testing's WorkManager stands in for the system's job scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityController<MainActivity> controller = open();
        Bridge bridge = controller.get().getBridge();
        System.out.println("App up: MainActivity resumed; bridge holds BackgroundFlush: "
            + (bridge.getPlugin("BackgroundFlush") != null));

        String pending = System.getProperty("pending");
        String calls = System.getProperty("calls");
        SharedPreferences prefs = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        if (pending != null) prefs.edit().putString("pendingCheckIns", pending).commit();
        if (calls == null && pending == null) return;
        JSONArray list = new JSONArray(calls == null ? "[]" : calls);
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            System.out.println("Page receives: " + call(bridge, c.getString("methodName"), c.optJSONObject("options")));
        }
        List<WorkInfo> works = works();
        WorkInfo work = works.isEmpty() ? null : works.get(0);
        if (pending != null && work != null) {
            toBackground(controller);
            work = runWithNetworkUp(work.getId());
        }
        System.out.println(work == null ? "Work checkin-flush: none" : "Work checkin-flush: "
            + work.getState() + ", run attempts: " + work.getRunAttemptCount());
        if (pending != null) System.out.println("resolvedCheckIns: " + prefs.getString("resolvedCheckIns", null));
    }

    /** Opens MainActivity as the home screen does (create, start, resume). */
    static ActivityController<MainActivity> open() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a call to the plugin as the page does and returns the script that answers the page. */
    static String call(Bridge bridge, String methodName, JSONObject options) throws Exception {
        WebView webView = bridge.getWebView();
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "BackgroundFlush").put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The unique work checkin-flush, as WorkManager lists it. */
    static List<WorkInfo> works() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("checkin-flush").get();
    }

    /** Lets the work run as if the network were up and returns what WorkManager then says of it. */
    static WorkInfo runWithNetworkUp(UUID id) throws Exception {
        WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setAllConstraintsMet(id);
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(id).get();
    }

    /** Leaves the app: its activity paused and stopped, its process no longer in the foreground. */
    static void toBackground(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
            RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(List.of(process));
    }
}
