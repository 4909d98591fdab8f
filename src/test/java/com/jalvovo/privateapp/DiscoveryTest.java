/*
 * Checks DomainDiscovery where a foreign key can show something: a manifest signed with a freshly
 * made key is refused, resolve falls back to the given or last good endpoint, and origin accepts
 * only a bare https host name. The tests write straight into the preferences file that
 * DomainDiscovery reads, to plant a manifest or a last good endpoint.
 */
package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed endpoint discovery. The signing key is not ours, so only refusals and fallbacks show. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Same preferences name that Host seeds with lastGood, so these writes are what
     * DomainDiscovery sees.
     */
    private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("xchat-domains", 0);
    private final DomainDiscovery domains = new DomainDiscovery(RuntimeEnvironment.getApplication());

    /** A well-formed manifest, signed with a key of our own rather than the app's. */
    private static String foreignBundle() throws Exception {
        // Every field is well formed and valid for an hour from now, so only the signature can be
        // refused.
        long now = System.currentTimeMillis() / 1000;
        byte[] payload = new JSONObject().put("app", "XChat").put("schema", 1).put("instance", DomainTrust.INSTANCE)
                .put("revision", 5).put("issued", now).put("expires", now + 3600)
                .put("origins", new org.json.JSONArray().put("https://chat.example")).toString().getBytes(StandardCharsets.UTF_8);
        // A new 256-bit EC key on each call, which cannot be the app's key.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.generateKeyPair().getPrivate());
        signer.update(payload);
        return new JSONObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString();
    }

    /**
     * Order matters: initial() first shows the default, then a refused manifest must leave resolve
     * on the given server, and only after lastGood is stored do resolve(…, true) and initial()
     * answer it.
     */
    @Test public void resolveFallsBackToTheGivenServerAndAnswersTheLastGoodWhileThrottled() throws Exception {
        assertEquals("https://primary.example", domains.initial());
        store.edit().putString("manifest", foreignBundle()).commit();
        assertEquals("https://given.example", domains.resolve("https://given.example", false));
        // The manifest's revision 5 is not recorded, so the refused bundle changed nothing.
        assertEquals(0, store.getLong("revision", 0));
        store.edit().putString("lastGood", "https://last.example").commit();
        assertEquals("https://last.example", domains.resolve("https://given.example", true));
        assertEquals("https://last.example", domains.initial());
    }

    @Test public void verifyRefusesABundleWhoseSignatureDoesNotVerify() throws Exception {
        try {
            domains.verify(foreignBundle());
            fail();
        } catch (java.io.IOException e) {
            // The IOException message names the refusal reason, here the signature.
            assertEquals("signature", e.getMessage());
        }
    }

    @Test public void originTakesOnlyABareHttpsHostName() throws Exception {
        // Host case is folded and the trailing slash dropped.
        assertEquals("https://chat.example", DomainDiscovery.origin("https://Chat.Example/"));
        // Each fails for one reason: plain http, a port, a path, user info, a query, a fragment,
        // or an IP literal instead of a name.
        for (String bad : new String[]{"http://chat.example", "https://chat.example:8443", "https://chat.example/api",
                "https://u@chat.example", "https://chat.example?a=1", "https://chat.example#a", "https://203.0.113.9"}) {
            try {
                DomainDiscovery.origin(bad);
                fail(bad);
            } catch (java.io.IOException expected) {
                assertTrue(bad, expected.getMessage().equals("origin"));
            }
        }
    }
}
