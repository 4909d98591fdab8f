package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts, and its LocalServer serves the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();
    private int port;

    @Before public void start() throws Exception {
        port = URI.create(host.start().origin).getPort();
    }

    @After public void stop() {
        host.stop();
    }

    @Test public void appStartsAndOpensThePageWithItsInterface() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XChatApplication);
        WebView web = host.web();
        assertEquals("http://127.0.0.1:" + port + "/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("XChat"));
    }

    @Test public void servesTheBundledPageWithItsPolicyAndRefusesTheRest() throws Exception {
        String host = "Host: 127.0.0.1:" + port + "\r\n";
        String page = Host.http(port, "GET / HTTP/1.1\r\n" + host + "\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("Content-Security-Policy: default-src 'self'; script-src 'self';"));
        assertTrue(page.contains("<script src=\"app.js\""));
        assertTrue(Host.http(port, "GET /app.js?v=1 HTTP/1.1\r\n" + host + "\r\n").contains("text/javascript"));
        assertTrue(Host.http(port, "GET /secret.txt HTTP/1.1\r\n" + host + "\r\n").startsWith("HTTP/1.1 404"));
        assertTrue(Host.http(port, "GET / HTTP/1.1\r\nHost: evil.example\r\n\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(Host.http(port, "GET / HTTP/1.1\r\n" + host + "Origin: http://evil.example\r\n\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(Host.http(port, "PUT / HTTP/1.1\r\n" + host + "\r\n").startsWith("HTTP/1.1 405"));
    }
}
