/*
 * Drives push through Host: consent, registration, the state the page reads, delivery by the
 * receiver, and opening a chat from a notification. Host runs a chat server and the app against
 * it. Consent, device registration and the background service's data live in three preferences
 * files that the tests read and write directly. Receiver callbacks are called by hand, as the push
 * SDK would call them.
 */
package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push consent and registration, its state for the page, delivery, and opening a chat. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();
    private final XChatJPushReceiver receiver = new XChatJPushReceiver();
    private SharedPreferences background, consent, device;

    @Before public void start() throws Exception {
        host.start();
        // Each file is named by the class that owns it, so the tests read exactly what the app
        // stores.
        background = host.app.getSharedPreferences(MessageNotificationService.STORE, 0);
        consent = host.app.getSharedPreferences(JPushBridge.CONSENT, 0);
        device = host.app.getSharedPreferences(PushRegistration.STORE, 0);
    }

    @After public void stop() {
        host.stop();
    }

    /**
     * After the click the main looper is idled so work the button posts has run before the
     * asserts.
     */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String payload(String user, String sender) {
        // A random messageId makes each payload a new message, since delivery is claimed per
        // message id.
        return "{\"userId\":\"" + user + "\",\"senderId\":\"" + sender + "\",\"messageId\":\"" + UUID.randomUUID() + "\"}";
    }

    private static NotificationMessage notice(String extras) {
        // Wraps extras in a notification message as the SDK hands it to the receiver.
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = extras;
        return message;
    }

    @Test public void agreeingStartsPushRegistersItAndTellsThePage() throws Exception {
        String[] alice = host.register("alice");
        // Registering through the app's origin triggers the authenticated callback; this step runs
        // the queued push setup, which shows the consent dialog.
        host.step();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(consent.getBoolean("accepted", false));
        String token = device.getString("token", "");
        // After agreeing, the stored token is the SDK's registration id and the provider is jpush.
        assertEquals(JPushInterface.getRegistrationID(host.app), token);
        assertEquals("jpush", device.getString("provider", ""));
        // Agreeing also runs the page's pushStateChanged hook through
        // MainActivity.pushStateChanged.
        assertEquals("window.pushStateChanged && pushStateChanged()", shadowOf(host.web()).getLastEvaluatedJavascript());
        MainActivity.Page page = (MainActivity.Page) shadowOf(host.web()).getJavascriptInterface("XChat");
        JSONObject state = new JSONObject(page.pushState());
        assertTrue(state.getBoolean("configured"));
        assertTrue(state.getBoolean("pushConsent"));

        // The registration reaches the chat server off the test thread, so the test steps Host for
        // up to 10 s until it arrives, keyed by user id.
        assertTrue(host.until(10000, () -> host.chat.pushRegistrations.containsKey(alice[0])));
        JSONObject registered = new JSONObject(host.chat.pushRegistrations.get(alice[0]));
        assertEquals(token, registered.getString("token"));
        // With no preference set yet, alerts and sound are both sent as true.
        assertTrue(registered.getBoolean("alerts"));
        assertTrue(registered.getBoolean("sound"));
        // The installationId the page sees is the one registered with the server.
        assertEquals(state.getString("installationId"), registered.getString("installationId"));
    }

    @Test public void notNowAsksNoMorePrivacyOpensTheLinkAndLogOutStopsPush() throws Exception {
        String[] alice = host.register("alice");
        host.step();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining records that the question was asked but not accepted, and no token is stored.
        assertTrue(consent.getBoolean("asked", false));
        assertFalse(consent.getBoolean("accepted", false));
        assertEquals("", device.getString("token", ""));

        MainActivity.Page page = (MainActivity.Page) shadowOf(host.web()).getJavascriptInterface("XChat");
        page.enablePush();
        // enablePush posts its dialog to the UI thread, so the looper is idled before the button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the privacy notice with ACTION_VIEW.
        Intent privacy = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.jiguang.cn/license/privacy", privacy.getDataString());

        page.enablePush();
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(device.getString("token", "").isEmpty());
        // Logging out through the app's origin lets LocalServer report it, which removes the token
        // and stops push.
        Host.call(host.origin + "/api/logout", "{}", alice[1]);
        assertFalse(device.contains("token"));
        assertTrue(host.app.getSharedPreferences("jpush-stand-in", 0).getBoolean("stopped", false));
    }

    @Test public void theAppStartsPushAtLaunchOnlyWithASessionAndConsent() {
        // Each run builds a new application against Host's context, as a cold start would.
        Runnable launch = () -> {
            XChatApplication app = new XChatApplication();
            app.attachBaseContext(host.app);
            app.onCreate();
        };
        consent.edit().putBoolean("accepted", true).commit();
        launch.run();
        // Consent alone, with no stored session, starts nothing.
        assertEquals("", JPushInterface.getRegistrationID(host.app));
        // A stored cookie stands for a saved session; without consent it still starts nothing.
        background.edit().putString("cookie", "session=" + "a".repeat(64)).commit();
        consent.edit().putBoolean("accepted", false).commit();
        launch.run();
        assertEquals("", JPushInterface.getRegistrationID(host.app));
        consent.edit().putBoolean("accepted", true).commit();
        launch.run();
        // Only with both a session and consent is a token registered, and it equals the SDK's id.
        assertFalse(device.getString("token", "").isEmpty());
        assertEquals(JPushInterface.getRegistrationID(host.app), device.getString("token", ""));
    }

    @Test public void theReceiverPostsOneNotificationPerSenderForTheKnownUser() throws Exception {
        String alice = UUID.randomUUID().toString(), bob = UUID.randomUUID().toString(), carol = UUID.randomUUID().toString();
        background.edit().putString("knownUser", alice).commit();
        // Paused so the app counts as not visible and notifications are posted.
        host.activity.pause();
        CustomMessage custom = new CustomMessage();
        custom.extra = payload(alice, bob);
        receiver.onMessage(host.app, custom);
        // The receiver refuses the SDK's own display but posts its own notification for carol, as
        // the next asserts show.
        assertFalse(receiver.isNeedShowNotification(host.app, notice(payload(alice, carol)), null));
        receiver.onNotifyMessageArrived(host.app, notice(payload(alice, bob)));
        // Tag "message:" plus sender and id 2 give one notification per sender, so bob's second
        // message replaces the first and two remain.
        assertEquals("xchat_messages_sound_v1 | XChat | 你收到一条新消息", Host.text(host.active("message:" + bob, 2)));
        assertNotNull(host.active("message:" + carol, 2));
        assertEquals(2, host.notifications.getActiveNotifications().length);

        host.notifications.cancelAll();
        // The same custom message again has an already claimed messageId, so nothing is posted.
        receiver.onMessage(host.app, custom);
        // Unknown user, a sender id that is not a UUID, and alerts off for alice each post
        // nothing.
        receiver.onNotifyMessageArrived(host.app, notice(payload(UUID.randomUUID().toString(), bob)));
        receiver.onNotifyMessageArrived(host.app, notice(payload(alice, "bob")));
        background.edit().putBoolean("alerts:" + alice, false).commit();
        receiver.onNotifyMessageArrived(host.app, notice(payload(alice, bob)));
        // Alerts are turned back on so the visible case below tests visibility alone.
        background.edit().putBoolean("alerts:" + alice, true).commit();
        assertEquals(0, host.notifications.getActiveNotifications().length);

        // While the app is visible only the sound plays, and the message counts as alerted.
        host.activity.resume();
        String visible = payload(alice, bob);
        receiver.onNotifyMessageArrived(host.app, notice(visible));
        assertEquals(0, host.notifications.getActiveNotifications().length);
        // The visible message was still claimed, so claiming it again gives false.
        assertFalse(MessageNotificationService.claim(host.app, alice, new JSONObject(visible).getString("messageId")));
    }

    @Test public void registerAndConnectedStoreTheTokenAndSync() throws Exception {
        String[] alice = host.register("alice");
        host.step();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Waits until the service reports it is connected, so the sync has a session to send with.
        host.connected();
        // An 18-character token is stored as is and then reaches the server.
        receiver.onRegister(host.app, "0123456789abcdef01");
        assertEquals("0123456789abcdef01", device.getString("token", ""));
        assertTrue(host.until(5000, () -> String.valueOf(host.chat.pushRegistrations.get(alice[0])).contains("0123456789abcdef01")));

        consent.edit().putBoolean("accepted", true).commit();
        // Authorising collection and initialising the SDK give it a registration id;
        // onConnected(true) then stores that id in place of the earlier token.
        cn.jiguang.api.utils.JCollectionAuth.setAuth(host.app, true);
        JPushInterface.init(host.app);
        receiver.onConnected(host.app, true);
        String id = JPushInterface.getRegistrationID(host.app);
        assertEquals(id, device.getString("token", ""));
        assertTrue(host.until(5000, () -> String.valueOf(host.chat.pushRegistrations.get(alice[0])).contains(id)));
    }

    @Test public void notificationsOpenThatChat() throws Exception {
        String[] alice = host.register("alice"), bob = host.other("bob");
        host.step();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Paused before connecting so the service posts a notification for bob's message.
        host.activity.pause();
        host.connected();
        host.send(bob, alice, "text");
        assertTrue(host.until(5000, () -> host.active("message:" + bob[0], 2) != null));
        // The service's notification carries an intent whose peer loads /?peer= with bob's id.
        Intent fromService = shadowOf(host.active("message:" + bob[0], 2).contentIntent).getSavedIntent();
        host.activity.resume().newIntent(fromService);
        assertEquals(host.origin + "/?peer=" + bob[0], shadowOf(host.web()).getLastLoadedUrl());

        String carol = UUID.randomUUID().toString();
        host.activity.pause();
        // Called directly, the push path posts its notification at once, so no stepping is needed.
        PushRegistration.onMessage(host.app, new JSONObject(payload(alice[0], carol)));
        Intent fromPush = shadowOf(host.active("message:" + carol, 2).contentIntent).getSavedIntent();
        // The push notification's intent also targets MainActivity.
        assertEquals(MainActivity.class.getName(), fromPush.getComponent().getClassName());
        host.activity.resume().newIntent(fromPush);
        assertEquals(host.origin + "/?peer=" + carol, shadowOf(host.web()).getLastLoadedUrl());

        receiver.onNotifyMessageOpened(host.app, notice(payload(alice[0], bob[0])));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(bob[0], opened.getStringExtra("notificationPeer"));
        // Opening a pushed notification starts the activity with the peer and
        // FLAG_ACTIVITY_SINGLE_TOP, so an existing activity gets it through onNewIntent.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        receiver.onNotifyMessageOpened(host.app, notice(payload(UUID.randomUUID().toString(), bob[0])));
        // An opened notification for a user that is not the session's own starts nothing.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test public void onNewTokenTakesKnownProvidersAndBoundedTokens() {
        // Providers fcm and huawei are accepted, with lengths 16 and 4096 both passing.
        PushRegistration.onNewToken(host.app, "fcm", "f".repeat(16));
        assertEquals("f".repeat(16), device.getString("token", ""));
        PushRegistration.onNewToken(host.app, "huawei", "h".repeat(4096));
        assertEquals("huawei", device.getString("provider", ""));
        // Each is refused and leaves the previous token: an unknown provider, 5 characters, 4097
        // characters, and null.
        for (String[] bad : new String[][]{{"apns", "a".repeat(20)}, {"jpush", "short"}, {"jpush", "x".repeat(4097)}, {"jpush", null}}) {
            PushRegistration.onNewToken(host.app, bad[0], bad[1]);
            assertEquals("h".repeat(4096), device.getString("token", ""));
        }
    }

    @Test public void stateReportsAQuietSoundChannelAndConfigured() throws Exception {
        JSONObject state = PushRegistration.state(host.app);
        // With no channel yet the sound channel counts as enabled, and without a token push is not
        // configured.
        assertTrue(state.getBoolean("soundChannelEnabled"));
        assertFalse(state.getBoolean("configured"));
        assertEquals(43, state.getString("secret").length());
        NotificationChannel quiet = new NotificationChannel(MessageNotificationService.SOUND, "x", NotificationManager.IMPORTANCE_HIGH);
        // Recreating the SOUND channel without sound makes state report it as disabled.
        quiet.setSound(null, null);
        host.notifications.createNotificationChannel(quiet);
        PushRegistration.onNewToken(host.app, "jpush", "0123456789abcdef");
        state = PushRegistration.state(host.app);
        assertFalse(state.getBoolean("soundChannelEnabled"));
        assertTrue(state.getBoolean("configured"));
        // installationId stays the same across calls.
        assertEquals(state.getString("installationId"), PushRegistration.state(host.app).getString("installationId"));
    }
}
