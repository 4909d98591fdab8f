/*
 * Picks the server origin the app should talk to. resolve downloads a signed manifest from each
 * bootstrap address in turn and checks its ECDSA signature and fields in verify. If none can be
 * fetched and verified, it re-verifies the last stored snapshot. It then probes each listed origin
 * and returns the first that answers with this instance's identifier. The snapshot, the highest
 * revision and the last good origin persist in private preferences, and an in-memory timestamp
 * throttles repeat checks.
 */
package com.jalvovo.privateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DomainDiscovery {
    private final SharedPreferences store;
    /**
     * Wall-clock milliseconds of the last full resolve; because it starts at zero, the first call
     * on a new object always does the network check.
     */
    private long checked;

    DomainDiscovery(Context app) {
        store = app.getSharedPreferences("xchat-domains", Context.MODE_PRIVATE);
    }

    static String origin(String raw) throws Exception {
        URI uri = new URI(raw);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !host.matches("(?i)([a-z0-9][a-z0-9-]*\\.)+[a-z]{2,63}")
                || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().isEmpty() && !uri.getPath().equals("/")) throw new IOException("origin");
        return "https://" + host.toLowerCase(Locale.ROOT);
    }

    /**
     * Fetches a body as UTF-8 text with 3.5 s timeouts, no caching and no redirect following, so a
     * 3xx fails like any other non-200 status. The size is checked before each write: with limit
     * 128, a 129-byte body throws.
     */
    private static String get(String raw, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(raw).openConnection();
        c.setConnectTimeout(3500);
        c.setReadTimeout(3500);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("status");
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > limit) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * The base64 payload must carry a valid SHA-256 ECDSA signature under the built-in key before
     * any of it is parsed as a manifest.
     */
    JSONObject verify(String snapshot) throws Exception {
        JSONObject bundle = new JSONObject(snapshot);
        byte[] payload = Base64.decode(bundle.getString("payload"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(DomainTrust.KEY, Base64.DEFAULT))));
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(bundle.getString("signature"), Base64.DEFAULT))) throw new IOException("signature");

        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        // Revision may equal the stored one, so the cached snapshot still passes. Issued may be at
        // most 300 s ahead of the local clock, expires must not be past, and the lifespan is
        // capped at 604800 s (7 days).
        if (!manifest.getString("app").equals("XChat") || manifest.getInt("schema") != 1
                || !manifest.getString("instance").equals(DomainTrust.INSTANCE)
                || manifest.getLong("revision") < store.getLong("revision", 0)
                || manifest.getLong("issued") > now + 300 || manifest.getLong("expires") < now
                || manifest.getLong("expires") - manifest.getLong("issued") > 7 * 24 * 60 * 60) {
            throw new IOException("manifest");
        }
        JSONArray origins = manifest.getJSONArray("origins");
        if (origins.length() < 1 || origins.length() > 16) throw new IOException("origins");
        // Each origin goes through origin() only so that a bad entry throws; the normalised values
        // are discarded here.
        for (int i = 0; i < origins.length(); i++) origin(origins.getString(i));
        return manifest;
    }

    /**
     * Synchronized, so a caller arriving during a check waits and then meets the throttle. Within
     * 10 s (preferCache) or 60 s of the last check, it returns the last good origin, or
     * packagedServer if none is stored, without any network access.
     */
    synchronized String resolve(String packagedServer, boolean preferCache) {
        long now = System.currentTimeMillis();
        if (now - checked < (preferCache ? 10_000 : 60_000)) return store.getString("lastGood", packagedServer);
        checked = now;

        JSONObject manifest = null;
        for (String bootstrap : DomainTrust.BOOTSTRAPS) {
            try {
                String snapshot = get(bootstrap, 16_384);
                manifest = verify(snapshot);
                // Storing the revision raises the floor that verify enforces, so an older signed
                // manifest is rejected later.
                store.edit().putString("manifest", snapshot).putLong("revision", manifest.getLong("revision")).apply();
                break;
            } catch (Exception ignored) {
            }
        }
        // With no bootstrap usable, the stored snapshot is re-verified, and its expiry still
        // applies. A missing snapshot makes verify throw.
        if (manifest == null) try {
            manifest = verify(store.getString("manifest", ""));
        } catch (Exception ignored) {
        }
        // On failure this returns packagedServer, not the stored last good origin.
        if (manifest == null) return packagedServer;

        try {
            JSONArray origins = manifest.getJSONArray("origins");
            for (int i = 0; i < origins.length(); i++) {
                String candidate = origin(origins.getString(i));
                // An origin is accepted only if it answers with this instance's identifier.
                try {
                    // equals is exact, so the body must be the identifier itself with no trailing
                    // newline; the 128-byte limit bounds the read.
                    if (get(candidate + "/.well-known/xchat-origin", 128).equals(DomainTrust.INSTANCE)) {
                        store.edit().putString("lastGood", candidate).apply();
                        return candidate;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return packagedServer;
    }

    /**
     * Reads the last good origin without any network access and falls back to the built-in server
     * URL.
     */
    String initial() {
        return store.getString("lastGood", BuildConfig.DEFAULT_SERVER_URL);
    }
}
