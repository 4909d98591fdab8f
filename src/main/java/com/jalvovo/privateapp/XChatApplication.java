/*
 * Applies stored collection consent to the push SDK before startup, and starts push only when a
 * non-empty cookie is stored.
 */
package com.jalvovo.privateapp;

import android.app.Application;
import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;

public final class XChatApplication extends Application {
  /**
   * Runs before onCreate, so consent is set before JPushBridge.start can run.
   */
  @Override protected void attachBaseContext(Context base) { super.attachBaseContext(base); JCollectionAuth.setAuth(base, base.getSharedPreferences(JPushBridge.CONSENT, Context.MODE_PRIVATE).getBoolean("accepted", false)); }
  @Override public void onCreate() { super.onCreate(); if (!getSharedPreferences(MessageNotificationService.STORE, MODE_PRIVATE).getString("cookie", "").isEmpty()) JPushBridge.start(this); }
}
