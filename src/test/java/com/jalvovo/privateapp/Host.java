package com.jalvovo.privateapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.service.notification.StatusBarNotification;

import android.view.ViewGroup;
import android.webkit.WebView;

import chat.ChatServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part under Robolectric: runs the main looper, starts and stops
 * MessageNotificationService as the app asks, and reports the notifications posted.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ServiceController<MessageNotificationService> service;
    ActivityController<MainActivity> activity;
    ChatServer chat;
    String origin;
    /** Every notification posted, in order. */
    final List<Notification> posted = new ArrayList<>();
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Starts the chat server stand-in and the app pointed at it, as the launcher does. */
    Host start() throws IOException {
        chat = new ChatServer(0);
        return start(chat.origin());
    }

    Host start(String server) {
        app.getSharedPreferences("xchat-domains", 0).edit().putString("lastGood", server).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        origin = shadowOf(web()).getLastLoadedUrl().replaceAll("/$", "");
        return this;
    }

    WebView web() {
        return (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    void stop() {
        // The consent dialog's guard is static: a dialog left open would keep later ones away.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
        if (chat != null) chat.stop();
    }

    /** A request with an optional JSON body and cookie: status, body and the session cookie set. */
    static String[] call(String url, String json, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String set = c.getHeaderField("Set-Cookie");
        return new String[]{String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8),
                set == null ? null : set.split(";")[0], set};
    }

    /** Registers a user through the app's origin: its id and session cookie. */
    String[] register(String name) throws Exception {
        return register(origin, name);
    }

    /** Registers a user straight at the chat server: its id and session cookie. */
    String[] other(String name) throws Exception {
        return register(chat.origin(), name);
    }

    private static String[] register(String base, String name) throws Exception {
        String[] r = call(base + "/api/register", "{\"username\":\"" + name + "\",\"password\":\"pw\"}", null);
        return new String[]{new JSONObject(r[1]).getString("id"), r[2]};
    }

    void send(String[] from, String[] to, String kind) throws IOException {
        call(chat.origin() + "/api/messages", "{\"to\":\"" + to[0] + "\",\"kind\":\"" + kind + "\"}", from[1]);
    }

    /** One turn of the host; gives the notifications posted since the last one. */
    List<Notification> step() {
        List<Notification> fresh = new ArrayList<>();
        run(fresh);
        ShadowApplication shadow = shadowOf(app);
        boolean stop = false;
        while (shadow.getNextStoppedService() != null) stop = true;
        if (service != null && (stop || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent start; (start = shadow.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MessageNotificationService.class, start).create();
            service.withIntent(start).startCommand(0, 1);
        }
        run(fresh);
        posted.addAll(fresh);
        return fresh;
    }

    /** Runs the main looper's due tasks one at a time, noting each notification as it is posted. */
    private void run(List<Notification> fresh) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (; ; main.runOneTask()) {
            for (Notification n : shadowOf(notifications).getAllNotifications()) if (seen.add(n)) fresh.add(n);
            if (main.isIdle()) return;
        }
    }

    /** Steps until the condition holds, for at most the given milliseconds. */
    boolean until(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Sends a raw HTTP request to 127.0.0.1:port and gives the whole response. */
    static String http(int port, String request) throws IOException {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The active notification with this tag and id, or null. */
    Notification active(String tag, int id) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (Objects.equals(tag, n.getTag()) && n.getId() == id) return n.getNotification();
        }
        return null;
    }

    /** Steps until the service says it is connected to the event stream. */
    void connected() throws InterruptedException {
        if (!until(10000, () -> active(null, 1) != null && text(active(null, 1)).contains("已连接"))) throw new AssertionError("not connected");
    }

    static String text(Notification n) {
        return n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
