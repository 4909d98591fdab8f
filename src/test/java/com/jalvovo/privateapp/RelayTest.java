package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.ChatServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocalServer relays /api/ to the chat endpoint, and moves when discovery says so. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private final Host host = new Host();
    private int port;

    @Before public void start() throws Exception {
        port = new URL(host.start().origin).getPort();
    }

    @After public void stop() {
        host.stop();
    }

    private String raw(String method, String target, String extra) throws Exception {
        return Host.http(port, method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + extra + "\r\n");
    }

    @Test public void relaysPostAndGetWithStatusCookieAndBody() throws Exception {
        String[] signedIn = Host.call(host.origin + "/api/register", "{\"username\":\"alice\",\"password\":\"pw\"}", null);
        assertEquals("200", signedIn[0]);
        assertTrue(signedIn[1].contains("\"username\":\"alice\""));
        assertTrue(signedIn[3], signedIn[3].matches("session=[a-f0-9]{64}; Path=/; HttpOnly"));
        String[] me = Host.call(host.origin + "/api/me", null, signedIn[2]);
        assertEquals("200", me[0]);
        assertEquals(signedIn[1], me[1]);
        assertEquals("401", Host.call(host.origin + "/api/me", null, null)[0]);
    }

    @Test public void refusesLargeBodiesAndPathsOutOfApi() throws Exception {
        assertTrue(raw("POST", "/api/messages", "Content-Length: 15728641\r\n").startsWith("HTTP/1.1 413"));
        assertTrue(raw("GET", "/api/../web/index.html", "").startsWith("HTTP/1.1 400"));
        assertTrue(raw("GET", "/api/%2e%2e/x", "").startsWith("HTTP/1.1 400"));
        // An absolute target is not relayed at all.
        assertTrue(raw("GET", "http://127.0.0.1:" + port + "/api/me", "").startsWith("HTTP/1.1 404"));
    }

    @Test public void answers503OfflineAndWhenTheServerIsDown() throws Exception {
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        for (String endpoint : new String[]{"", "http://127.0.0.1:" + closed}) {
            try (LocalServer server = new LocalServer(host.app.getAssets(), endpoint, 0)) {
                String answer = Host.http(server.port(), "GET /api/me HTTP/1.1\r\nHost: 127.0.0.1:" + server.port() + "\r\n\r\n");
                assertTrue(answer, answer.startsWith("HTTP/1.1 503"));
            }
        }
    }

    @Test public void aFailedRelaySwitchesToTheDiscoveredOriginAndDropsEventStreams() throws Exception {
        host.activity.pause().stop().destroy();
        // The old endpoint holds an event stream open, close-delimited: the JDK's chunked stream
        // would hold disconnect() until its blocked read returns, where Android's aborts it.
        ServerSocket old = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = old.accept()) {
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\n: open\n\n".getBytes(StandardCharsets.UTF_8));
                while (s.getInputStream().read() >= 0) { }
            } catch (IOException ignored) {
            }
        }).start();
        port = new URL(host.start("http://127.0.0.1:" + old.getLocalPort()).origin).getPort();
        HttpURLConnection events = (HttpURLConnection) new URL(host.origin + "/api/events").openConnection();
        events.setReadTimeout(30000);
        InputStream stream = events.getInputStream();
        assertTrue(stream.read() >= 0);
        host.app.getSharedPreferences("xchat-domains", 0).edit().putString("lastGood", host.chat.origin()).commit();
        // The first failure finds no signed manifest and keeps the endpoint; the second,
        // throttled, answers the last good origin.
        for (int i = 0; i < 2; i++) assertTrue(raw("POST", "/api/me", "Content-Length: x\r\n").startsWith("HTTP/1.1 503"));
        while (stream.read() >= 0) { }
        String[] me = Host.call(host.origin + "/api/me", null, null);
        assertTrue(me[1].contains("not signed in"));
        old.close();
    }
}
