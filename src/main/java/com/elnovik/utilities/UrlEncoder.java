/*
 * Encodes one URL path segment or query value as UTF-8 percent-escapes, with spaces as %20
 * (topic names and search queries are placed in the path: "All Topics" gives "All%20Topics").
 */
package com.elnovik.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
