/*
 * Gates the JPush SDK behind a stored user consent and keeps the server's push registration in
 * step. setup and request show a one-time consent dialog. Only after acceptance does start
 * configure the SDK with data-collection features switched off, initialise it and report its
 * registration ID. sync then posts the registration state and the user's alert and sound
 * preferences to the server on one background thread. stop halts push and clears the stored token.
 */
package com.jalvovo.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class JPushBridge {
    static final String CONSENT = "xchat-jpush-consent";
    /**
     * A single thread, so uploads run one at a time in submission order.
     */
    private static final ExecutorService syncWorker = Executors.newSingleThreadExecutor();
    /**
     * Stops a second dialog from stacking while one is open; every exit path from the dialog
     * clears it.
     */
    private static boolean prompting;

    /**
     * Starts directly after acceptance. Otherwise it prompts only if the dialog was never shown,
     * so a declined user is not asked again from here.
     */
    static void setup(Activity activity) {
        SharedPreferences consent = activity.getSharedPreferences(CONSENT, Activity.MODE_PRIVATE);
        if (consent.getBoolean("accepted", false)) start(activity);
        else if (!consent.getBoolean("asked", false)) request(activity);
    }

    static void request(Activity activity) {
        if (prompting) return;
        prompting = true;
        SharedPreferences consent = activity.getSharedPreferences(CONSENT, Activity.MODE_PRIVATE);
        // Marked as asked before the dialog appears, so closing or declining it still counts as
        // asked.
        consent.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(activity)
                .setTitle("开启新消息提醒")
                .setMessage("XChat 使用极光推送 SDK 提醒新消息。经你同意后，SDK 会处理设备标识、应用与网络信息以建立推送连接。你可稍后在通知设置开启。关闭系统通知或系统限制仍可能影响提醒。")
                .setNeutralButton("隐私说明", (dialog, which) -> {
                    prompting = false;
                    // Opens the push provider's privacy notice.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jiguang.cn/license/privacy")));
                })
                .setNegativeButton("暂不开启", (dialog, which) -> prompting = false)
                .setPositiveButton("同意并开启", (dialog, which) -> {
                    prompting = false;
                    // Acceptance is stored before start because start returns early unless it
                    // reads accepted as true.
                    activity.getSharedPreferences(CONSENT, Activity.MODE_PRIVATE).edit().putBoolean("accepted", true).apply();
                    start(activity);
                    MainActivity.pushStateChanged();
                })
                .setOnCancelListener((dialog) -> prompting = false).show();
    }

    static void start(Context app) {
        // Returns without touching the SDK unless consent is stored.
        if (!app.getSharedPreferences(CONSENT, Activity.MODE_PRIVATE).getBoolean("accepted", false)) return;
        JCollectionAuth.setAuth(app, true);
        JCollectionAuth.enableAutoWakeup(app, false);
        JCollectionAuth.enableDynamicLoad(app, false);
        JPushInterface.setDebugMode(false);
        // Excludes device identifiers and network details (IMEI, MAC, Wi-Fi names, cell, IMSI)
        // from what the SDK collects.
        JPushInterface.setCollectControl(app, new JPushCollectControl.Builder()
                .imei(false).mac(false).ssid(false).bssid(false).cell(false).imsi(false).wifi(false).build());
        JPushInterface.setGeofenceEnable(app, false);
        JPushInterface.setDataInsightsEnable(app, false);
        JPushInterface.setStatisticsEnable(false);
        JPushInterface.init(app);
        JPushInterface.resumePush(app);
        // The ID can be empty right after init. In that case only sync runs, using whatever token
        // PushRegistration already holds.
        String id = JPushInterface.getRegistrationID(app);
        if (id != null && !id.isEmpty()) PushRegistration.onNewToken(app, "jpush", id);
        sync(app);
    }

    static void stop(Context app) {
        // stopPush runs only when consent exists, since only then was the SDK initialised here.
        // The local token and provider are cleared either way.
        if (app.getSharedPreferences(CONSENT, Activity.MODE_PRIVATE).getBoolean("accepted", false)) JPushInterface.stopPush(app);
        app.getSharedPreferences(PushRegistration.STORE, Activity.MODE_PRIVATE).edit().remove("token").remove("provider").apply();
    }

    static void sync(Context context) {
        // The application context is captured so the queued task does not hold an Activity.
        Context app = context.getApplicationContext();
        syncWorker.submit(() -> {
            HttpURLConnection connection = null;
            try {
                SharedPreferences prefs = app.getSharedPreferences(MessageNotificationService.STORE, Activity.MODE_PRIVATE);
                String server = prefs.getString("endpoint", "");
                String cookie = prefs.getString("cookie", "");
                String user = prefs.getString("knownUser", "");
                JSONObject body = PushRegistration.state(app);
                // Skips the upload unless a user, a token, a valid endpoint and a session cookie
                // of exactly 64 lowercase hex characters are all present.
                if (user.isEmpty() || body.optString("token").isEmpty() || !MessageNotificationService.validEndpoint(server)
                        || !cookie.matches("session=[a-f0-9]{64}")) return;
                // Alerts are reported on only if the per-user setting (default on) and the
                // authorized flag from the registration state are both true. Sound uses its
                // per-user setting alone.
                body.put("alerts", prefs.getBoolean("alerts:" + user, true) && body.optBoolean("authorized"))
                        .put("sound", prefs.getBoolean("sound:" + user, true));
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(server + "/api/push/register").openConnection();
                // With redirects off, the session cookie is sent only to this endpoint.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(data);
                }
                // getResponseCode completes the exchange and its result is ignored. Any error is
                // swallowed, so a failed upload waits for the next sync call.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
