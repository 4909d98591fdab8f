/*
 * Adapts push SDK callbacks to PushRegistration: registration ids are stored as jpush tokens, and
 * the extras of custom messages and notifications are parsed and passed to onMessage, with parse
 * errors dropped.
 */
package com.jalvovo.privateapp;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONObject;

public final class XChatJPushReceiver extends JPushMessageReceiver {
  @Override public void onRegister(Context c, String id) { PushRegistration.onNewToken(c, "jpush", id); JPushBridge.sync(c); MainActivity.pushStateChanged(); }
  /**
   * Re-reports the current registration id on every connection, so an id missed at registration is
   * still stored.
   */
  @Override public void onConnected(Context c, boolean connected) { if (connected) { String id = JPushInterface.getRegistrationID(c); if (id != null && !id.isEmpty()) onRegister(c, id); } }
  @Override public void onMessage(Context c, CustomMessage m) { deliver(c, m.extra); }
  private void deliver(Context c, String raw) { try { PushRegistration.onMessage(c, new JSONObject(raw)); } catch (Exception ignored) {} }
  /**
   * Returns false so the SDK shows nothing itself; any visible notification comes from onMessage.
   */
  @Override public boolean isNeedShowNotification(Context c, NotificationMessage m, String s) { deliver(c, m.notificationExtras); return false; }
  @Override public void onNotifyMessageArrived(Context c, NotificationMessage m) { deliver(c, m.notificationExtras); }
  /**
   * Opens the chat only for the signed-in user and a UUID-shaped sender; NEW_TASK is needed to
   * start an activity from a receiver context.
   */
  @Override public void onNotifyMessageOpened(Context c, NotificationMessage m) { try { JSONObject d = new JSONObject(m.notificationExtras); String user = c.getSharedPreferences(MessageNotificationService.STORE, Context.MODE_PRIVATE).getString("knownUser", ""), peer = d.getString("senderId"); if (!user.isEmpty() && user.equals(d.optString("userId")) && peer.matches("[a-f0-9-]{36}")) c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("notificationPeer", peer)); } catch (Exception ignored) {} }
}
