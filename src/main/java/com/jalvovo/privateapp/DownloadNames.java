/*
 * Extracts a filename from the UTF-8 filename* parameter of a Content-Disposition header,
 * returning null when it is absent, undecodable or empty.
 */
package com.jalvovo.privateapp;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadNames {
    private DownloadNames() {}

    public static String utf8(String disposition) {
        if (disposition == null) return null;
        Matcher matcher = Pattern.compile("(?:^|;)\\s*filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(disposition);
        if (!matcher.find()) return null;
        try {
            // Plus signs are escaped first so URLDecoder keeps them literal. Slashes become
            // underscores, control characters are dropped, and the result is cut to 120
            // characters.
            String name = URLDecoder.decode(matcher.group(1).trim().replace("+", "%2B"), "UTF-8")
                    .replace('\\', '_').replace('/', '_').replaceAll("[\\p{Cntrl}]", "").trim();
            if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
            return name.length() > 120 ? name.substring(0, 120) : name;
        } catch (Exception ignored) {
            return null;
        }
    }
}
