/*
 * Keeps this device's push identity in private preferences and turns push payloads into local
 * message notifications. state creates an installation id and secret on first use and reports them
 * with consent, provider token and notification permission. onNewToken stores the provider token
 * that state reports as configured. onMessage checks a payload against stored user settings, then
 * either forwards it to the visible activity or posts one notification per sender.
 */
package com.jalvovo.privateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PushRegistration {
  static final String STORE = "xchat-push-device";
  /**
   * Synchronized so two first calls cannot both generate and write different identities. On
   * JSONException the partly filled object is replaced by an empty one.
   */
  static synchronized JSONObject state(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    JSONObject o = new JSONObject();
    try {
      // commit, not apply, so the new id and secret are on disk before being read back below; 32
      // random bytes encode to 43 URL-safe characters without padding.
      if (!p.contains("installationId")) { byte[] s = new byte[32]; new SecureRandom().nextBytes(s); p.edit().putString("installationId", UUID.randomUUID().toString()).putString("secret", Base64.encodeToString(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)).commit(); }
      NotificationManager m = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel c = m.getNotificationChannel(MessageNotificationService.SOUND);
      // Because && binds before ||, soundChannelEnabled is true when the sound channel does not
      // exist yet; otherwise it needs importance above none and a sound set.
      o.put("installationId", p.getString("installationId", "")).put("secret", p.getString("secret", "")).put("pushConsent", ctx.getSharedPreferences(JPushBridge.CONSENT, Context.MODE_PRIVATE).getBoolean("accepted", false)).put("platform", "android")
        .put("provider", p.getString("provider", "")).put("token", p.getString("token", "")).put("authorized", m.areNotificationsEnabled())
        .put("soundChannelEnabled", c == null || c.getImportance() > NotificationManager.IMPORTANCE_NONE && c.getSound() != null).put("configured", !p.getString("token", "").isEmpty());
    } catch (JSONException e) { o = new JSONObject(); }
    return o;
  }
  static void onNewToken(Context ctx, String provider, String token) {
    // Unknown providers, null tokens and tokens outside 16 to 4096 characters are dropped
    // silently, so a 15-character token leaves the stored one unchanged.
    if (!Arrays.asList("jpush", "fcm", "huawei", "xiaomi", "oppo", "vivo", "honor").contains(provider) || token == null || token.length() < 16 || token.length() > 4096) return;
    ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("provider", provider).putString("token", token).apply();
  }
  static void onMessage(Context ctx, JSONObject data) {
    try {
      SharedPreferences store = ctx.getSharedPreferences(MessageNotificationService.STORE, Context.MODE_PRIVATE);
      String user = data.getString("userId"), id = data.getString("messageId"), sender = data.getString("senderId");
      // A missing userId, messageId or senderId throws and is swallowed below. The sender must be
      // 36 lowercase hex or hyphen characters, and alerts default to on.
      if (!user.equals(store.getString("knownUser", "")) || !sender.matches("[a-f0-9-]{36}") || !store.getBoolean("alerts:" + user, true)) return;
      if (MessageNotificationService.activityVisible) { MessageNotificationService.foregroundMessage(ctx, data.toString()); return; }
      NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Nothing is posted unless claim accepts this user and message id.
      if (!manager.areNotificationsEnabled() || !MessageNotificationService.claim(ctx, user, id)) return;
      String channelId = store.getBoolean("sound:" + user, true) ? MessageNotificationService.SOUND : MessageNotificationService.QUIET;
      NotificationChannel channel = new NotificationChannel(channelId, "XChat 新消息", NotificationManager.IMPORTANCE_HIGH);
      if (!store.getBoolean("sound:" + user, true)) channel.setSound(null, null);
      manager.createNotificationChannel(channel);
      // The sender in the data URI makes each sender's intent distinct, so request code 0 with
      // FLAG_UPDATE_CURRENT does not overwrite another sender's extras.
      PendingIntent content = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("notificationPeer", sender).setData(Uri.parse("xchat://notification/" + sender)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // A per-sender tag with fixed id 2 makes a newer message from the same sender replace the
      // earlier notification.
      manager.notify("message:" + sender, 2, new Notification.Builder(ctx, channelId).setSmallIcon(R.drawable.ic_message_notification).setContentTitle("XChat").setContentText("你收到一条新消息").setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(content).build());
    } catch (Exception ignored) {}
  }
}
