package com.jalvovo.privateapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part under Robolectric: runs the main looper, starts and stops
 * MessageNotificationService as the app asks, and reports the notifications posted.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ServiceController<MessageNotificationService> service;
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    /** One turn of the host; gives the notifications posted since the last one. */
    List<Notification> step() {
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) if (seen.add(n)) posted.add(n);
        return posted;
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
    static String http(int port, String request) throws java.io.IOException {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static String text(Notification n) {
        return n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
