/*
 * Checks the WebView download listener that MainActivity installs and DownloadNames.utf8 beneath
 * it. A filename* UTF-8 name is used when present, and a plain filename falls through to the
 * guessed name. utf8 decodes, strips and bounds the name, and returns null when nothing usable is
 * left.
 */
package com.jalvovo.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.webkit.DownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** A WebView download is saved under the name that its Content-Disposition gives. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();

    @Before public void start() throws Exception {
        host.start();
    }

    @After public void stop() {
        host.stop();
    }

    @Test public void downloadsAreSavedUnderTheUtf8NameElseTheGuessedOne() {
        // The listener is taken from the shadow WebView, and requests are read back from the
        // shadow DownloadManager in enqueue order.
        DownloadListener listener = shadowOf(host.web()).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Percent escapes decode as UTF-8 while a literal '+' stays a plus rather than a space.
        listener.onDownloadStart(host.origin + "/api/files/1", "ua", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A+1.pdf", "application/pdf", 10);
        assertEquals("报告+1.pdf", shadowOf(downloads.getRequest(0)).getDestination().getLastPathSegment());
        // With no filename* part utf8 gives null, so the guessed name from the plain filename is
        // used.
        listener.onDownloadStart(host.origin + "/api/files/2", "ua", "attachment; filename=\"plain.txt\"", "text/plain", 10);
        assertEquals("plain.txt", shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test public void utf8NamesAreCleanedAndBounded() {
        // The parameter name and charset match without regard to case, and %20 decodes to a space.
        assertEquals("a b.txt", DownloadNames.utf8("inline; FILENAME*=utf-8''a%20b.txt"));
        assertEquals("a+b", DownloadNames.utf8("attachment; filename*=UTF-8''a+b"));
        // Slash and backslash each become '_', so no path separator reaches the destination.
        assertEquals("_etc_passwd_x", DownloadNames.utf8("attachment; filename*=UTF-8''%2Fetc%2Fpasswd%5Cx"));
        // Control characters such as newline and bell are dropped, not replaced.
        assertEquals("ab", DownloadNames.utf8("attachment; filename*=UTF-8''a%0A%07b"));
        // 130 characters are cut to 120.
        assertEquals("x".repeat(120), DownloadNames.utf8("attachment; filename*=UTF-8''" + "x".repeat(130)));
        // Null for no input, no filename*, a name that is only a space, "." or "..", and a broken
        // percent escape.
        for (String none : new String[]{null, "attachment; filename=\"a.txt\"", "attachment; filename*=UTF-8''%20",
                "attachment; filename*=UTF-8''.", "attachment; filename*=UTF-8''..", "attachment; filename*=UTF-8''%E6%"}) {
            assertNull(none, DownloadNames.utf8(none));
        }
    }
}
