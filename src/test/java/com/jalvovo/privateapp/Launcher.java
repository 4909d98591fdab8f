/*
 * Runs the app interactively: main starts the single JUnit test so Robolectric sets up Android,
 * and Host starts the app against launch.server. A daemon thread queues standard input lines, and
 * a 50 ms loop runs queued commands, steps Host and prints what changed since the last turn. It
 * reports new notifications, service start or stop, the loaded URL, the last evaluated script, the
 * newest dialog and started activities. Activities started for MainActivity are fed back to it as
 * new intents, as a real launcher would deliver a notification tap. When time is up Host.stop
 * tears everything down.
 */
package com.jalvovo.privateapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app with Robolectric as its host, for launch.seconds seconds, with the app's server
 * setting pointed at launch.server. A browser on the printed origin stands in for the WebView.
 * The person at the device types on standard input: home, open, agree, later, privacy, tap,
 * page METHOD [ARGS...] (the page's JavaScript interface), and, as the push SDK would,
 * push JSON and opened JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // JUnitCore runs this class under its RobolectricTestRunner annotation, which gives the
        // loop an Android environment.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the run test passed; each failure's trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Host host = new Host().start(System.getProperty("launch.server"));
        ActivityController<MainActivity> activity = host.activity;
        WebView web = host.web();
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
        // Daemon, so a read blocked on standard input cannot keep the JVM alive; the queue is
        // concurrent because this thread adds while the loop thread polls.
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(commands::add));
        input.setDaemon(true);
        input.start();
        // url and script hold the last printed values, so only changes are printed.
        String url = shadowOf(web).getLastLoadedUrl(), script = null;
        AlertDialog dialog = null;
        // The run lasts launch.seconds seconds, 120 when unset, so 120 gives 120000 ms.
        for (long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 120); System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String command; (command = commands.poll()) != null; ) {
                try {
                    System.out.println("> " + command);
                    // A failing command is printed and the loop goes on.
                    run(command, activity, web, host);
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
            }
            // Captured before the step so a service created or destroyed during it is reported as
            // started or stopped.
            boolean running = host.service != null;
            for (Notification n : host.step()) System.out.println("notification: " + Host.text(n));
            if (running != (host.service != null)) System.out.println(running ? "service stopped" : "service started");
            if (!Objects.equals(url, shadowOf(web).getLastLoadedUrl())) System.out.println("page: " + (url = shadowOf(web).getLastLoadedUrl()));
            if (!Objects.equals(script, shadowOf(web).getLastEvaluatedJavascript())) System.out.println("page script: " + (script = shadowOf(web).getLastEvaluatedJavascript()));
            // Compared by identity; the assignment inside the print records the new dialog so it
            // is reported once.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) System.out.println("dialog: " + shadowOf(dialog = ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + started);
                // Only intents aimed at MainActivity are delivered back to the running activity;
                // others are just printed.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) activity.newIntent(started);
            }
        }
        host.stop();
    }

    private static void run(String line, ActivityController<MainActivity> activity, WebView web, Host host) throws Exception {
        // Split once at the first run of whitespace, so the rest of the line, such as JSON with
        // spaces, is kept whole.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "home" -> activity.pause().stop();
            case "open" -> activity.restart().resume();
            // agree presses the positive button, later the negative and privacy the neutral one,
            // on the newest dialog.
            case "agree", "later", "privacy" -> ShadowAlertDialog.getLatestAlertDialog().getButton(
                    words[0].equals("agree") ? DialogInterface.BUTTON_POSITIVE : words[0].equals("later") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
            case "tap" -> {
                for (StatusBarNotification n : host.notifications.getActiveNotifications()) {
                    // Only the first active notification whose tag begins "message:" is opened;
                    // with none, nothing happens.
                    if (n.getTag() != null && n.getTag().startsWith("message:")) {
                        activity.newIntent(shadowOf(n.getNotification().contentIntent).getSavedIntent());
                        return;
                    }
                }
            }
            case "page" -> {
                // For example "page alerts u1 true false" picks the method named alerts with three
                // parameters.
                String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                Object page = shadowOf(web).getJavascriptInterface("XChat");
                for (Method method : page.getClass().getDeclaredMethods()) {
                    // Methods are matched by name and by parameter count, so an arity mismatch
                    // falls through to "no such call".
                    if (!method.getName().equals(args[0]) || method.getParameterCount() != args.length - 1) continue;
                    Object[] values = new Object[args.length - 1];
                    // boolean parameters are parsed from the word and every other parameter gets
                    // the word as a string.
                    for (int i = 0; i < values.length; i++) values[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i + 1]) : args[i + 1];
                    System.out.println("page got: " + method.invoke(page, values));
                    return;
                }
                System.out.println("no such call: " + Arrays.toString(args));
            }
            case "push" -> {
                CustomMessage message = new CustomMessage();
                // The text is placed in extra as the push SDK would deliver a custom message, and
                // handed straight to the receiver.
                message.extra = rest;
                new XChatJPushReceiver().onMessage(host.app, message);
            }
            case "opened" -> {
                NotificationMessage message = new NotificationMessage();
                // Same for an opened notification, whose extras carry the JSON.
                message.notificationExtras = rest;
                new XChatJPushReceiver().onNotifyMessageOpened(host.app, message);
            }
            // Any other word prints the command list.
            default -> System.out.println("commands: home, open, agree, later, privacy, tap, page METHOD ARGS, push JSON, opened JSON");
        }
    }
}
