/*
 * Builds a local server over the app's assets, aimed at the endpoint DomainDiscovery starts with,
 * shows that server's origin in a WebView, and routes the server's session events elsewhere. A
 * login connects MessageNotificationService and sets up push, and a logout tells the service. An
 * unavailable endpoint is resolved again on a worker thread, and the server is switched if the
 * answer differs. The page reaches native code through the XChat JavaScript interface, and
 * downloads go to the system DownloadManager with the page's cookies. A static reference to the
 * newest activity lets pushStateChanged reach its page, and onResume and onPause keep the
 * service's visibility flag in step.
 */
package com.jalvovo.privateapp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.IOException;

/**
 * Hosts the page that LocalServer serves and joins its session events to the background service
 * and push.
 */
public final class MainActivity extends Activity {
    /**
     * Written on the UI thread in onCreate and onDestroy but read from any thread by
     * pushStateChanged, so it is volatile.
     */
    private static volatile MainActivity live;
    private DomainDiscovery domains;
    private LocalServer server;
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        domains = new DomainDiscovery(getApplicationContext());
        try {
            // 18080 is the port handed to LocalServer. domains.initial() gives the stored last
            // good endpoint when there is one, else a built-in default, as DiscoveryTest shows.
            server = new LocalServer(getAssets(), domains.initial(), 18080, new LocalServer.SessionObserver() {
                @Override public void authenticated(String endpoint, String cookie) {
                    MessageNotificationService.connect(MainActivity.this, endpoint, cookie);
                    // Setup is queued to the UI thread; the tests only see its consent dialog
                    // after the main looper has run.
                    runOnUiThread(() -> JPushBridge.setup(MainActivity.this));
                }

                @Override public void loggedOut() {
                    MessageNotificationService.logout(MainActivity.this);
                }

                @Override public void unavailable() {
                    // Resolution runs on a fresh thread so the callback returns at once; server is
                    // read inside it, after construction has finished.
                    new Thread(() -> {
                        String current = server.endpoint(), resolved = domains.resolve(current, true);
                        // The server is switched only when resolution names a different endpoint,
                        // so an unchanged answer leaves it untouched.
                        if (!resolved.equals(current)) server.switchEndpoint(resolved);
                    }).start();
                }
            });
        } catch (IOException e) {
            // Without a server the page has nothing to load, so the failure is rethrown unchecked
            // and creation stops here.
            throw new IllegalStateException(e);
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The Page instance becomes window.XChat for the page's scripts.
        web.addJavascriptInterface(new Page(), "XChat");
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            // A filename* UTF-8 name wins, for example "报告+1.pdf" in DownloadTest; only when utf8
            // gives null is the name guessed from URL, disposition and type.
            String name = DownloadNames.utf8(disposition);
            if (name == null) name = URLUtil.guessFileName(url, disposition, mimeType);
            // The WebView's cookies for that URL are copied onto the request so the download
            // manager is sent the same session as the page.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        });
        setContentView(web);
        // Set only after the WebView exists, so pushStateChanged never finds a live activity
        // without a web view.
        live = this;
        open(getIntent());
    }

    /**
     * Loads the page; a notification's peer goes with it, and the page opens that chat.
     */
    private void open(Intent intent) {
        // The peer is URI-encoded into the query, so "a b" loads "/?peer=a%20b"; without an intent
        // or extra the root is loaded.
        String peer = intent == null ? null : intent.getStringExtra("notificationPeer");
        web.loadUrl(server.origin() + (peer == null ? "/" : "/?peer=" + Uri.encode(peer)));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying a peer reload the page; any other new intent leaves the current
        // page as it is.
        if (intent.hasExtra("notificationPeer")) open(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The service reads this flag; PushTest shows that while it is true a push posts no
        // notification.
        MessageNotificationService.activityVisible = true;
    }

    @Override protected void onPause() {
        MessageNotificationService.activityVisible = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity that has already taken the
        // slot keeps it.
        if (live == this) live = null;
        // The server lives and dies with this activity.
        server.close();
        super.onDestroy();
    }

    /**
     * Tells the page of the live activity to read the push state again.
     */
    static void pushStateChanged() {
        // Copied to a local so a concurrent onDestroy clearing live cannot null it between the
        // check and the use.
        MainActivity activity = live;
        // The script checks that the page defines pushStateChanged before calling it.
        if (activity != null) activity.runOnUiThread(() -> activity.web.evaluateJavascript("window.pushStateChanged && pushStateChanged()", null));
    }

    /**
     * The page's window.XChat; its calls arrive off the UI thread.
     */
    final class Page {
        @JavascriptInterface public String pushState() {
            // The JSON carries keys such as configured, pushConsent, installationId and
            // soundChannelEnabled, as PushTest reads them.
            return PushRegistration.state(MainActivity.this).toString();
        }

        @JavascriptInterface public void enablePush() {
            // Moved to the UI thread because the request shows a consent dialog and these calls
            // arrive off it.
            runOnUiThread(() -> JPushBridge.request(MainActivity.this));
        }

        @JavascriptInterface public void alerts(String userId, boolean alerts, boolean sound) {
            // Preferences are stored before the sync so the registration sent to the server
            // carries the new alerts and sound values.
            MessageNotificationService.preferences(MainActivity.this, userId, alerts, sound);
            JPushBridge.sync(MainActivity.this);
        }
    }
}
