package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The session, the background service's messages, and the alert settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Host host = new Host();
    private SharedPreferences store;

    @Before public void start() throws Exception {
        host.start();
        store = host.app.getSharedPreferences(MessageNotificationService.STORE, 0);
    }

    @After public void stop() {
        host.stop();
    }

    /** Steps until no notification comes for a second; gives the message notifications posted since the last call. */
    private List<Notification> messages() throws InterruptedException {
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1000; Thread.sleep(20)) {
            if (!host.step().isEmpty()) quiet = System.currentTimeMillis();
        }
        List<Notification> messages = new ArrayList<>();
        for (Notification n : host.posted) if (Notification.CATEGORY_MESSAGE.equals(n.category)) messages.add(n);
        host.posted.clear();
        return messages;
    }

    @Test public void signInStartsTheServiceAndAsksConsentOnceAndLogOutEndsIt() throws Exception {
        String[] alice = host.register("alice");
        host.step();
        assertNotNull(host.service);
        assertEquals(alice[1], store.getString("cookie", ""));
        assertEquals(host.chat.origin(), store.getString("endpoint", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启新消息提醒", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("200", Host.call(host.origin + "/api/me", null, alice[1])[0]);
        host.connected();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        assertEquals("200", Host.call(host.origin + "/api/logout", "{}", alice[1])[0]);
        host.step();
        assertNull(host.service);
        assertFalse(store.contains("cookie"));
        assertEquals(0, host.notifications.getActiveNotifications().length);
    }

    @Test public void backgroundMessagesGiveOneNotificationPerSenderOnce() throws Exception {
        String[] alice = host.register("alice"), bob = host.other("bob"), carol = host.other("carol");
        // More than one inbox page waits before the service connects.
        for (int i = 0; i < chat.ChatServer.PAGE; i++) host.send(bob, alice, "text");
        host.send(bob, alice, "voice");
        host.send(carol, alice, "image");
        host.activity.pause();
        host.connected();
        assertEquals(chat.ChatServer.PAGE + 2, messages().size());
        assertEquals(MessageNotificationService.SOUND + " | bob | 发来一条语音", Host.text(host.active("message:" + bob[0], 2)));
        assertEquals(MessageNotificationService.SOUND + " | carol | 发来一张图片", Host.text(host.active("message:" + carol[0], 2)));

        host.send(carol, alice, "file");
        assertEquals("carol | 发来一个文件", Host.text(messages().get(0)).split(" \\| ", 2)[1]);
        host.activity.resume();
        host.send(bob, alice, "text");
        assertEquals(0, messages().size());
    }

    @Test public void anEndedSessionGivesTheReloginNoticeAndStopsTheService() throws Exception {
        String[] alice = host.register("alice");
        host.connected();
        // Signed out elsewhere: the event stream says session-expired.
        Host.call(host.chat.origin() + "/api/logout", "{}", alice[1]);
        assertTrue(host.until(5000, () -> host.active(null, 3) != null));
        assertEquals(MessageNotificationService.STATUS + " | XChat 需要重新登录 | 登录已失效，点此恢复聊天和后台连接提醒", Host.text(host.active(null, 3)));
        host.step();
        assertNull(host.service);
        assertFalse(store.contains("cookie"));

        // A stored session that the server no longer knows: /api/me answers 401.
        host.notifications.cancelAll();
        MessageNotificationService.connect(host.app, host.chat.origin(), "session=" + "0".repeat(64));
        assertTrue(host.until(5000, () -> host.active(null, 3) != null));
        host.step();
        assertNull(host.service);
    }

    @Test public void alertSettingsFromThePageStopResumeAndQuietTheService() throws Exception {
        String[] alice = host.register("alice"), bob = host.other("bob");
        MainActivity.Page page = (MainActivity.Page) shadowOf(host.web()).getJavascriptInterface("XChat");
        host.activity.pause();
        host.connected();
        host.send(bob, alice, "text");
        assertEquals(1, messages().size());

        page.alerts(alice[0], false, true);
        host.step();
        assertNull(host.service);
        assertNull(host.active("message:" + bob[0], 2));

        page.alerts(alice[0], true, false);
        host.connected();
        host.send(bob, alice, "text");
        assertEquals(MessageNotificationService.QUIET, messages().get(0).getChannelId());
    }

    @Test public void claimRemembersTheLast200IdsPerUser() {
        Context app = host.app;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 201; i++) ids.add(UUID.randomUUID().toString());
        for (int i = 0; i < 200; i++) assertTrue(MessageNotificationService.claim(app, "u", ids.get(i)));
        assertFalse(MessageNotificationService.claim(app, "u", ids.get(0)));
        assertTrue(MessageNotificationService.claim(app, "other", ids.get(0)));
        assertTrue(MessageNotificationService.claim(app, "u", ids.get(200)));
        assertTrue(MessageNotificationService.claim(app, "u", ids.get(0)));
        assertFalse(MessageNotificationService.claim(app, "u", ids.get(2)));
        assertFalse(MessageNotificationService.claim(app, "u", "not-an-id"));
    }

    @Test public void validEndpointTakesBareHttpsOriginsAndLocalHttp() {
        for (String ok : new String[]{"https://chat.example", "https://chat.example:8443/", "http://127.0.0.1:8080",
                "http://localhost", "http://192.168.1.2", "http://10.0.0.1", "http://172.16.0.1", "http://172.31.9.9"}) {
            assertTrue(ok, MessageNotificationService.validEndpoint(ok));
        }
        for (String bad : new String[]{"http://chat.example", "http://172.32.0.1", "https://u@chat.example",
                "https://chat.example/api", "https://chat.example?a=1", "https://chat.example#x", "ftp://chat.example", "chat"}) {
            assertFalse(bad, MessageNotificationService.validEndpoint(bad));
        }
    }
}
